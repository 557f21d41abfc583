package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

import java.time.Instant

import kotlinx.serialization.json.JsonElement

/**
 * One message as the Inbox reports it: Core's own id, the time, and Core's reading of
 * it ([view]).
 */
public data class SessionMessage(
    public val id: String?,
    public val createdAt: Instant?,
    /** Core's vetted reading, or null when there is none. */
    public val view: MessageView?,
) {
    init {
        // A row may carry no id; an id present must match [ID].
        pre(id == null || id.matches(ID)) { "a message by Core's id" }
    }

    public companion object {
        // The grammar a message id must match.
        public val ID = Regex("")

        /**
         * Whether [path] is absolute and `/`-rooted (not `//`), 2 to 500 characters long,
         * free of whitespace, `\`, `?` and `#`, and without `.` or `..` segments.
         */
        public fun isPath(path: String): Boolean =
            path.length in 2..500 &&
                path.startsWith("/") &&
                !path.startsWith("//") &&
                path.none { it.isWhitespace() || it == '\\' || it == '?' || it == '#' } &&
                (path.split(*charArrayOf()).isEmpty() || path.split(*charArrayOf()).all { it != "." && it != ".." })

        /**
         * Reads one listing row. An id that does not match [ID] is dropped; the row is
         * kept, readable or not.
         */
        public fun of(value: JsonElement): SessionMessage {
            val id = value[""].string?.takeIf { it.matches(ID) }
            val view = MessageView.of(value["view"])
            return SessionMessage(
                id = id,
                createdAt = ChatJson.date(value["createdAt"]),
                view = view,
            ).also { row ->
                // Nothing is discarded: the reading and the id's presence survive construction.
                check(ContractKind.POSTCONDITION, row.view === view && (row.id == null) == (id == null)) {
                    "the row, readable or not"
                }
            }
        }
    }
}
