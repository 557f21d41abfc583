package ai.selrira.chief.client.places

/**
 * The space id named by a "world-filing-drift:" error message, or null when the
 * message is too long, has another prefix, or names no valid space.
 */
fun filingDriftSpace(message: String): String? {
    if (message.length > 300 || !message.startsWith("world-filing-drift:")) return null
    // The "space:" part is optional, so "world-filing-drift:space:abc:x" and
    // "world-filing-drift:abc:x" both yield abc.
    val first = message.removePrefix("world-filing-drift:").removePrefix("space:")
    val id = first.substringBefore(':')
    // A colon must follow the id. Without one, substringBefore returns the whole rest and the
    // length test fails.
    return id.takeIf { it.length < first.length && FilingIds.isSpace(it) }
}
