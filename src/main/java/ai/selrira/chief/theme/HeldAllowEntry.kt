package ai.selrira.chief.theme

/** One held allow: its [key], its [words], the time it takes effect and its [order]. */
class HeldAllowEntry(val key: String, val words: String, val effectiveAtMs: Long, internal val order: Long)
