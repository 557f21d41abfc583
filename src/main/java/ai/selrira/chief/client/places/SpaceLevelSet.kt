/*
 * Turns the answer to setting a space's level into a non-empty said line and up to 20 lines under
 * it, joined into one notice.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/** The answer to a level being set: what was said, then the lines still under it. */
data class SpaceLevelSet(
    val said: String,
    val still: List<String>,
    val levelName: String?,
) {
    init {
        pre(said.isNotEmpty() && still.size <= 20) { "words, and at most 20 lines under them" }
    }

    /**
     * Rebuilt on each read: said "Done." with still ["a"] gives "Done." and "a" on two lines.
     */
    val notice: String
        get() = (listOf(said) + still).joinToString("\n").also {
            check(ContractKind.POSTCONDITION, it.startsWith(said)) { "the words first" }
        }

    companion object {
        fun of(answer: JsonElement): SpaceLevelSet {
            val levelName = ChatJson.text(answer["levelName"])?.take(40)
            // Falls back to a sentence from levelName, so said is never empty; levelName "Memory"
            // gives "Its level here is Memory."
            val said = ChatJson.text(answer["said"])?.take(1000)?.ifEmpty { null }
                ?: if (levelName != null) "Its level here is $levelName." else "Its level here changed."
            // Cutting to 20 before dropping empty entries keeps still within the init limit.
            val still = (answer["still"].array ?: emptyList())
                .take(20)
                .mapNotNull { ChatJson.text(it)?.take(500)?.ifEmpty { null } }
            return SpaceLevelSet(said, still, levelName)
        }
    }
}
