package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * A button that asks an owner, named by id, holding short words.
 */
public data class MessageAskOwner(
    public val ownerId: String,
    public val firstName: String,
    public val words: String,
) {
    init {
        pre(ChatApi.isUuid(ownerId) && words.isNotBlank() && words.length <= 120) { "an owner by id, and words a button holds" }
    }

    /**
     * Five rows are taken before skipping, so fewer than five asks may return. CamelCase keys win
     * over snake_case ones.
     */
    public companion object {
        /** At most five asks, in the given order; a row without a valid owner id or
         *  usable words is skipped. */
        public fun list(field: JsonElement?): List<MessageAskOwner> =
            field.array.orEmpty().take(5).mapNotNull { row ->
                val ownerId = (row.get("ownerUserId") ?: row.get("owner_user_id"))?.string
                    ?.lowercase()?.takeIf { ChatApi.isUuid(it) } ?: return@mapNotNull null
                // Words are trimmed, then must be between 1 and 120 characters to match the init
                // check.
                val words = row.get("words")?.string?.trim()?.takeIf { it.isNotEmpty() && it.length <= 120 }
                    ?: return@mapNotNull null
                // The first name is cut to 40 characters and empty when missing; init does not
                // check it.
                MessageAskOwner(
                    ownerId = ownerId,
                    firstName = (row.get("ownerFirstName") ?: row.get("owner_first_name"))
                        ?.string?.take(40).orEmpty(),
                    words = words,
                )
            }
    }

}
