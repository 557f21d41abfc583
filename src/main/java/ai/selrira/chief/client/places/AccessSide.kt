/*
 * Builds one side of an access view from a JSON object: a heading of up to 200 characters, an
 * optional sentence of up to 500, and up to 50 agents parsed by AccessAgentLevel.of.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** One side: the plain heading and the agents standing there. */
data class AccessSide(
    val heading: String,
    val sentence: String,
    val agents: List<AccessAgentLevel>,
) {
    init {
        pre(heading.isNotEmpty() && agents.size <= 50) { "a heading, and at most 50 agents" }
    }

    companion object {
        fun of(value: JsonElement?): AccessSide? {
            value ?: return null
            value.obj ?: return null
            val heading = ChatJson.text(value["heading"])?.take(200) ?: return null
            val agents = value["agents"].array ?: emptyList()
            return AccessSide(
                heading = heading,
                sentence = (ChatJson.text(value["sentence"]) ?: "").take(500),
                agents = agents.take(50).mapNotNull { AccessAgentLevel.of(it) },
            )
        }
    }
}
