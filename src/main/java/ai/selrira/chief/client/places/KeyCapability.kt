package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * One operation a key offers: what it does, whether it changes anything, and whether it is sensitive.
 */
data class KeyCapability(
    val op: String,
    val title: String?,
    val description: String?,
    /** `write` is the one that changes something. */
    private val category: String?,
    val does: String?,
    /** The operation is of the `sensitive` class. */
    private val sensitive: Boolean,
) {
    init {
        pre(op.isNotEmpty(), { "a capability is named by its operation" })
    }

    /** Whether running it changes anything. */
    val changes: Boolean get() = category == "write"

    /** The first dot-segment of [op]. */
    val namespace: String get() = op.substringBefore(".")

    companion object {
        /**
         * Null only when there is no op. The other fields stay null when absent.
         */
        fun of(v: JsonElement): KeyCapability? {
            val op = ChatJson.text(v["op"]) ?: return null
            // sensitive is true only for class "sensitive". A missing or other class counts as not
            // sensitive.
            return KeyCapability(
                op = op,
                title = v["title"].string,
                description = v["description"].string,
                category = v["category"].string,
                does = v["does"].string,
                sensitive = v["class"].string == "sensitive",
            )
        }
    }
}
