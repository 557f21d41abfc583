package ai.selrira.chief.push

/** A notification button: the action it asks for, and the words on it. */
data class PushAction(val id: String, val title: String)
