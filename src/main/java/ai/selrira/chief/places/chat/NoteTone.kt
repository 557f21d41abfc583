package ai.selrira.chief.places.chat

/** How a [ChatNote] reads: a plain note, a warning, or a failure. */
enum class NoteTone { INFO, WARN, BAD }
