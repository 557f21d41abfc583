package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.time.Instant
import kotlin.text.Regex
import kotlinx.serialization.json.JsonElement

/** One fact the agent was told: its handle, its text and who gave it. */
class AgentFact internal constructor(
    /** "o/<uuid>". */
    val handle: String,
    val text: String?,
    /** Whether a person gave it. */
    val byPerson: Boolean,
    val at: Instant?,
) {
    init {
        // With an internal constructor, only handles of this shape can exist.
        pre(HANDLE.matches(handle)) { "a fact by its o/ handle" }
    }

    companion object {
        /**
         * Exactly 36 characters follow "o/", each a hex digit or a hyphen; where the hyphens fall
         * is not checked.
         */
        val HANDLE = Regex("^o/[0-9a-fA-F-]{36}$")

        fun of(value: JsonElement): AgentFact? {
            val handle = value["handle"].string ?: return null
            // A bad handle gives null here instead of failing the check in init.
            if (!handle.matches(HANDLE)) return null
            return AgentFact(
                handle = handle,
                text = value["text"].string,
                byPerson = value["by"].string == "person",
                at = AgentsPlaceApi.time(value["at"].string),
            )
        }
    }
}
