/*
 * Reads a run's computer-use block from JSON into a value whose words are never empty, giving null
 * when the block or its wording is missing.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import kotlinx.serialization.json.JsonElement

/** The run's computer-use line, in words. */
public class AgentRunComputerUse(
    private val given: Boolean,
    private val used: Boolean?,
    public val words: String,
    /** True when the record says the run is live. */
    private val live: Boolean
) {
    init {
        post(words.isNotEmpty()) { "computer use in words" }
    }

    public companion object {
        public fun of(element: JsonElement?): AgentRunComputerUse? {
            element?.obj ?: return null
            // A null from OverviewRead.words drops the whole line, so the init check on words is
            // not reached with empty text.
            val words = OverviewRead.words(element.get("words"), 300) ?: return null
            // given is false unless the field is exactly true, and used stays null to tell a
            // missing answer from false.
            return AgentRunComputerUse(
                given = element.get("given").bool == true,
                used = element.get("used").bool,
                words = words,
                live = element.get("run").string == "live"
            )
        }
    }
}
