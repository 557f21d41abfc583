package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadMessage

/** One direction's answer: which message leads there and the words said for it. */
internal data class PeopleJumpTarget(val message: ThreadMessage, val name: String, val time: String?)
