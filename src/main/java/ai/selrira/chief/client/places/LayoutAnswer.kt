package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** What a directory layout answer says: the arrangement, its version in digits or a move's token,
 *  the group it belongs to, and the rows that were skipped. */
data class LayoutAnswer(
    val arrangement: DirectoryLayout,
    val version: String?,
    val groupId: String?,
    val skipped: List<String>,
) {
    init {
        pre(version == null || DirectoryLayout.isVersion(version) || DirectoryLayout.isToken(version)) {
            "a version, in its digits, or a move's token"
        }
        pre(groupId == null || groupId.length in 1..40) { "a group, by its id" }
    }

    companion object {
        /** Throws [ChiefError] when the answer has no arrangement object, or a version that is
         *  neither digits nor a move's token. Skipped rows that cannot be placed are dropped. */
        fun of(answer: JsonElement, tool: String): LayoutAnswer {
            // A missing or non-object arrangement fails the whole answer instead of yielding an
            // empty layout.
            if (answer["arrangement"] as? JsonObject == null) throw ChiefError.unreadable(tool)
            // A version sent as a number or other non-string reads as absent and does not fail.
            val rawVersion = (answer["version"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            // A string version must pass one of the two checks, matching the init rule.
            if (rawVersion != null && !DirectoryLayout.isVersion(rawVersion) && !DirectoryLayout.isToken(rawVersion))
                throw ChiefError.unreadable(tool)
            return LayoutAnswer(
                arrangement = DirectoryLayout.of(answer["arrangement"]),
                version = rawVersion,
                groupId = ChatJson.text(answer["groupId"])?.takeIf { it.length <= 40 },
                skipped = (answer["skipped"].array ?: emptyList())
                    .mapNotNull { ChatJson.text(it)?.takeIf(DirectoryRows::placeable) },
            )
        }
    }
}
