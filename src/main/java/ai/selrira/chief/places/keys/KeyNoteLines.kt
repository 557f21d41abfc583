package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.KeyNote
import ai.selrira.chief.contract.post

/**
 * How shared notes read as a textarea. One per line. Optionally `operation: note`. A line without an
 * operation prefix is a whole-service note and renders as a bare line.
 */
object KeyNoteLines {
    /** A note carrying an operation shows as `operation: note`. A whole-service note renders bare. */
    fun lines(notes: List<KeyNote>): String = notes.joinToString("\n") { n ->
        n.operation?.let { "$it: ${n.text}" } ?: n.text
    }

    /**
     * Parsed notes from a textarea. Blank lines are dropped. A leading `namespace.Operation:` prefix
     * names that operation, anything else is a whole-service note. The member's own notes are kept
     * and the shared lines appended after them. Null when any line is longer than 4000 characters.
     */
    fun parse(text: String, own: List<KeyNote>): List<KeyNote>? {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Length is checked after trimming, so surrounding whitespace never counts toward the 4000
        // limit.
        if (lines.any { it.length > 4000 }) return null
        // Only namespaced operation prefixes ( gmail.SendEmail: ) route to an operation, bare words
        // before a colon are prose. A prefix with no text after it, or one longer than 100
        // characters, falls back to a whole-service note.
        val prefix = Regex("""^([a-z]+\.[A-Za-z_][A-Za-z0-9_]*):\s*""")
        val shared = lines.map { line ->
            val m = prefix.find(line)
            val op = m?.groupValues?.get(1)
            // The match also covers whitespace after the colon, so "gmail.SendEmail:   hi" gives
            // "hi".
            val note = if (m != null) line.substring(m.range.last + 1).trim() else null
            if (op != null && note != null && note.isNotEmpty() && op.length <= 100) {
                KeyNote(text = note, shared = true, operation = op)
            } else {
                // The fallback keeps the whole line, prefix included, so nothing typed is lost.
                KeyNote(text = line, shared = true)
            }
        }
        val notes = own + shared
        // Blank lines were already filtered out, so each remaining line maps to exactly one shared
        // note.
        post(notes.size == own.size + lines.size && shared.all { n -> n.shared }) { "own notes kept, then one shared note per line" }
        return notes
    }
}
