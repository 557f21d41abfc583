/*
 * Turns the host's notification-settings answer into a value, throwing an unreadable error unless
 * the id is non-empty, the mode reads as a known mode and the revision is zero or more; equality
 * and hashing cover all three fields.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import kotlinx.serialization.json.JsonElement

/**
 * Where a conversation's notifications stand. The revision counts edits.
 */
class ConversationNotificationMode(
    val conversationId: String,
    val mode: NotificationMode,
    val revision: Int,
) {
    companion object {
        /** Lift the host's answer into this value, or an unreadable error when a part is missing. */
        fun of(answer: JsonElement): ConversationNotificationMode {
            // An empty id counts as missing, so it fails the same way as an absent one.
            val id = answer["conversationId"].string?.takeIf { it.isNotEmpty() }
            val mode = NotificationMode.of(answer["mode"].string)
            // A negative revision becomes null and is rejected below, while zero is accepted.
            val revision = answer["revision"].int?.takeIf { it >= 0 }

            // The same argument is passed whichever part was missing.
            if (id == null || mode == null || revision == null) throw ChiefError.unreadable("chief_notification_settings")

            val value = ConversationNotificationMode(id, mode, revision)
            // The filter above already ensures this, so the check only restates it.
            check(ContractKind.POSTCONDITION, value.revision >= 0) { "a revision counts edits" }
            return value
        }
    }

    override fun equals(other: Any?): Boolean =
        this === other ||
            (
                other is ConversationNotificationMode &&
                    conversationId == other.conversationId &&
                    mode == other.mode &&
                    revision == other.revision
            )

    /**
     * Mixes the same three fields that equals compares, so equal values hash alike.
     */
    override fun hashCode(): Int {
        var r = conversationId.hashCode()
        r = r * 31 + mode.hashCode()
        r = r * 31 + revision.hashCode()

        return r
    }

    override fun toString(): String = "ConversationNotificationMode(conversationId=$conversationId, mode=$mode, revision=$revision)"
}
