package ai.selrira.chief.places.waiting

// Left out of the build: a repeat of managedReviewPath (WaitingPlace.kt), cut from WaitingPlace.6.kt.
/**
 * The path of an agent's access-setup page, optionally pointing at one
 * of its protocol requests.
 */
@JvmField
val managedReviewPath = Regex(
    "^/agents/[0-9a-fA-F-]{36}/setup\\?step=access(?:&request=[0-9a-fA-F-]{36}#protocol-requests)?$",
)
