package ai.selrira.chief.places.chat

// Left out of the build: a repeat of SwipeAction (SwipeAction.kt), cut from ChatSidebar.9.kt.
data class SwipeAction(val label: String, val tone: SwipeTone, val act: suspend () -> Unit)
