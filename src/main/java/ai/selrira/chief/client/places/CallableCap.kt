/*
 * Reads a callable key from JSON into a CallableCap, where capId is the only field whose absence
 * makes the result null. Space, operations and org come from nested values, and each is optional.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** A key that can be called, with the space it was chosen into, its limits and its operations. */
data class CallableCap(
    private val handle: String?,
    val capId: String,
    val title: String?,
    private val from: String?,
    val space: Space?,
    val expiresAt: String?,
    val turnsLeft: Int?,
    val operations: List<Operation>,
    val org: RowOrg?,
) {
    data class Space(private val id: String, private val name: String)
    data class Operation(val op: String, val does: String?, val category: String?)

    companion object {
        fun of(value: JsonElement): CallableCap? {
            val capId = ChatJson.text(value["capId"]) ?: return null
            // A space is built only when it has an id; a missing name falls back to "A space".
            val space = ChatJson.text(value["space"]["id"])?.let { id ->
                Space(id, ChatJson.text(value["space"]["name"]) ?: "A space")
            }
            // An operation without an op name is skipped, and a missing operations array gives an
            // empty list.
            val operations = (value["operations"].array ?: emptyList()).mapNotNull { o ->
                ChatJson.text(o["op"])?.let { name -> Operation(name, o["does"].string, o["category"].string) }
            }
            // A negative turnsLeft is treated as absent, so it becomes null.
            return CallableCap(
                handle = value["handle"].string, capId = capId, title = value["title"].string, from = value["from"].string,
                space = space, expiresAt = value["expiresAt"].string,
                turnsLeft = value["turnsLeft"].int?.takeIf { it >= 0 },
                operations = operations,
                org = RowOrg.of(value["org"]),
            )
        }
    }
}
