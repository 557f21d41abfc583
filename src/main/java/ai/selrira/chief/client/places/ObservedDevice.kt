/*
 * Turns one JSON element into an ObservedDevice, leaving every property nullable so that absent or
 * unusable values end up as null rather than failing.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import java.time.Instant
import kotlinx.serialization.json.JsonElement

data class ObservedDevice(
    val label: String?,
    val platform: String?,
    val removedAt: Instant?,
    val checkedInAt: Instant?,
    val speaksConversationContract: Boolean?,
    val accountProven: Boolean?,
    val takesAssistant: Boolean?,
) {
    companion object {
        /**
         * Label text over 320 characters and platform text over 80 are dropped to null rather than
         * cut, so a 321-character label yields null; each date and flag lookup passes both a
         * camelCase and a snake_case key name.
         */
        fun of(value: JsonElement): ObservedDevice = ObservedDevice(
            label = (ThreadJson.text(value, "label")).let { if (it != null && it.length <= 320) it else null },
            platform = (ThreadJson.text(value, "platform")).let { if (it != null && it.length <= 80) it else null },
            removedAt = ChatJson.date(ThreadJson.field(value, "removedAt", "removed_at")),
            checkedInAt = ChatJson.date(ThreadJson.field(value, "checkedInAt", "checked_in_at")),
            speaksConversationContract = ThreadJson.field(value, "speaksConversationContract", "speaks_conversation_contract").bool,
            accountProven = ThreadJson.field(value, "accountProven", "account_proven").bool,
            takesAssistant = ThreadJson.field(value, "takesAssistant", "takes_assistant").bool,
        )
    }
}
