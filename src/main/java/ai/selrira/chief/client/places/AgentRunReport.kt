package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** What a run produced: an outcome label and the result as markdown. */
class AgentRunReport(
    /** Optional label. */
    val outcome: String?,
    /** The result itself, as markdown. */
    val markdown: String?,
) {
    /**
     * When `markdown` is absent the whole element is read as a string, so a body that is just a
     * string becomes the markdown with no outcome.
     */
    internal companion object {
        /** Reads `markdown`, or the bare string when there is none. Null
          * when neither the outcome nor the markdown carries words. */
        fun of(wire: JsonElement) = AgentRunReport(
            outcome = AgentsPlaceApi.words(wire["outcome"].string),
            markdown = AgentsPlaceApi.words(wire["markdown"].string ?: wire.string),
        ).takeIf { it.outcome != null || it.markdown != null }
    }
}
