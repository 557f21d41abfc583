/*
 * Holds a saved chat draft: its text, an optional selection string, and its state either as a
 * parsed JSON object or as saved text that could not be read, never both.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonObject

internal class ChatDraftRecord(
    val text: String,
    val selection: String?,
    val state: JsonObject?,
    val unreadState: String?,
) {
    init {
        pre(state == null || unreadState == null) {
            "a readable state or the saved bytes that could not be read, never both"
        }
    }

    /**
     * Gives the unread text as saved when there is one, otherwise the object's JSON text, or null
     * when neither is present.
     */
    internal fun stateBytes(): String? = unreadState ?: state?.toString()

    override fun equals(other: Any?): Boolean =
        this === other ||
            (other is ChatDraftRecord &&
                text == other.text &&
                selection == other.selection &&
                state == other.state &&
                unreadState == other.unreadState)

    override fun hashCode(): Int =
        ((((text.hashCode() * 31) + (selection?.hashCode() ?: 0)) * 31) + (state?.hashCode() ?: 0)) * 31 +
            (unreadState?.hashCode() ?: 0)

    override fun toString(): String =
        "ChatDraftRecord(text=$text, selection=$selection, state=$state, unreadState=$unreadState)"
}
