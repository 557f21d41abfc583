package ai.selrira.chief.client

import ai.selrira.chief.contract.pre

/**
 * A server-sent-events parser for one stream, fed a line at a time. An empty line delivers the
 * buffered event, and an event that arrived without a name is a `message`.
 */
internal class ServerSentEventParser {
    private var id: String? = null
    private var event = ""
    private val data = mutableListOf<String>()

    /**
     * Consume one line (without its terminator) and return the event it completed, if any.
     *
     * A field that is not `data`, `event` or `id` is dropped.
     */
    fun feed(line: String): ServerSentEvent? {
        pre(!line.contains("\n")) { "one line at a time" }
        if (line.isEmpty()) {
            // An empty line with no buffered data delivers nothing but still clears the event
            // name. The id is never cleared, so it carries over to later events.
            val completed = if (data.isEmpty()) null
            else ServerSentEvent(id, event.ifEmpty { "message" }, data.joinToString("\n"))
            event = ""
            data.clear()
            return completed
        }
        if (line.startsWith(":")) return null // a comment line
        val colon = line.indexOf(':')
        // A line without a colon is a field name with an empty value, so a bare "data" line adds
        // an empty data line.
        val field = if (colon >= 0) line.substring(0, colon) else line
        // SSE strips exactly one leading U+0020 from a value, for every field.
        var value = if (colon >= 0) line.substring(colon + 1) else ""
        if (value.startsWith(" ")) value = value.substring(1)
        when (field) {
            "data" -> data += value
            "event" -> event = value
            // An id containing NUL is ignored, per the format's rules.
            "id" -> if (!value.contains('\u0000')) id = value
            // Any other field, retry included, is ignored.
        }
        return null
    }

    companion object
}
