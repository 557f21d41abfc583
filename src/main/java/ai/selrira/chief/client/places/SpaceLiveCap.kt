package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * A cap on a space that is active right now. [forever] is true when the cap has no expiry.
 */
data class SpaceLiveCap(
    val capId: String,
    val title: String?,
    val label: String?,
    val forever: Boolean,
) {
    init {
        pre(capId.isNotEmpty()) { "a cap has an id" }
    }

    /**
     * The title wins over the label, and with neither the name is "A cap".
     */
    val name: String get() = title ?: label ?: "A cap"

    companion object {
        /** a cap without an id, or one that is not active, gives null. */
        fun of(value: JsonElement): SpaceLiveCap? {
            val capId = ChatJson.text(value["capId"]) ?: return null
            // Only an active cap is kept. Any other state, or no state, gives null.
            if (value["state"].string != "active") return null
            return SpaceLiveCap(
                capId = capId,
                title = ChatJson.text(value["title"]),
                label = ChatJson.text(value["label"]),
                forever = value["expiresAt"].isNull,
            )
        }
    }
}
