package ai.selrira.chief.places.waiting

// Left out of the build: a private header spec nothing reads, whose PlaceHeaderSpec exists nowhere,
// cut from WaitingPlace.5.kt.
/**
 * The identity of the SMS inbox. It is the app's current boundary, not a project
 * title, so the chrome above the list never shows a project scope.
 */
private val SMS_HEADER = PlaceHeaderSpec(
    title = "SMS inbox",
    subtitle = null,
    scope = null,
    health = null,
)
