package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * A chat recipient: the value it is addressed by, the label shown for it, and an
 * optional detail.
 */
data class ChatRecipient(
    val value: String,
    val label: String,
    val detail: String? = null,
) {
    companion object {
        /**
         * The standing agent a `@slug` names, or null for any other kind or an
         * empty slug.
         */
        fun agent(value: JsonElement): ChatRecipient? {
            if (value["kind"].string != "standing") return null
            // Leading and trailing '@' and spaces are stripped before one '@' is added back, so "
            // @@ops " gives "@ops". A slug of only '@' and spaces gives null.
            val slug = value["slug"].string?.trim('@', ' ')?.takeIf { it.isNotEmpty() } ?: return null
            return ChatRecipient(value = "@$slug", label = "@$slug")
        }
    }

    init {
        pre(value.isNotEmpty() && value.length <= 200) { "a recipient has a value" }
        pre(label.isNotEmpty()) { "a recipient is named" }
    }
}
