package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The facts about one connection that every surface shares, derived from the row once. */
data class ConnectionFacts(
    val group: ConnectionGroup,
    val name: String,
    val line: String,
    val status: ConnectionStatus,
    /** What uses it, in words, else null. */
    val use: String?,
    /** What it offers — present exactly while the status is broken. */
    val fix: ConnectionFix?,
    /** The computer it's reported on, or null. */
    val device: String?,
) {
    init {
        // of() keeps line single-line by folding every run of CR/LF into one space.
        pre(name.isNotBlank() && '\n' !in line) { "a connection is named, its line one line" }
        // of() takes fix from ConnectionFix.of(status), so this check ties that result to
        // status.broken.
        pre((fix != null) == status.broken) { "a fix exactly while broken or paused" }
        pre(use == null || use.isNotBlank()) { "what uses it, in words, or nothing" }
    }

    companion object {
        /** Null off the wire: a non-object, or a row without a known group, a usable
         *  name or a status. */
        fun of(value: JsonElement?): ConnectionFacts? {
            val row = value as? JsonObject ?: return null
            val group = ConnectionGroup.of(ChatJson.text(row["group"])) ?: return null
            // The name is trimmed and must be 1 to 300 characters. A longer name rejects the row
            // rather than being cut.
            val name = ChatJson.text(row["name"])?.trim()?.takeIf { it.isNotEmpty() && it.length <= 300 } ?: return null
            // A missing line becomes "". "a\r\nb" becomes "a b", and the result is cut to 300
            // characters.
            val line = ChatJson.text(row["line"])?.replace(Regex("[\r\n]+"), " ")?.trim()?.take(300) ?: ""
            // A row without a readable status is dropped.
            val status = ConnectionStatus.of(row["status"]) ?: return null
            // use and device become null when blank or over their bound (80 and 200). This keeps
            // the init check on use.
            return ConnectionFacts(
                group = group,
                name = name,
                line = line,
                status = status,
                use = ChatJson.text(row["use"])?.trim()?.takeIf { it.isNotEmpty() && it.length <= 80 },
                fix = ConnectionFix.of(status),
                device = ChatJson.text(row["device"])?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 },
            )
        }
    }
}
