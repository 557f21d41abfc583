package ai.selrira.chief.places.chat

// Left out of the build: a repeat of SESSION_ASK_ENDED (ChatPlaceKt.kt), cut from ChatPlace.3.kt.
/**
 * Chief routing states at which the session's run has ended, so the
 * "its answer posts as a reply" promise clears.
 */
val SESSION_ASK_ENDED = setOf("finished", "replied", "failed", "interrupted", "stood_down")
