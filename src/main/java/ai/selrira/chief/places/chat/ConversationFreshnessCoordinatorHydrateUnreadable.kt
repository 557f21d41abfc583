/*
 * Reports a range key as unreadable by handing selectedFailed a ChiefError with code UNREADABLE
 * and a retry message for the user. Throwables from that call that Boundary.contains accepts are
 * swallowed, and any others propagate to the caller.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.contract.Boundary

internal fun ConversationFreshnessCoordinator.notifyUnreadable(mapKey: ChatSavedHistory.RangeKey) {
    try {
        selectedFailed(
            mapKey,
            ChiefError(
                ChiefError.Code.UNREADABLE,
                "Something went wrong. Chief will try again in a moment."
            )
        )
    } catch (e: Throwable) {
        // Only failures inside the boundary are swallowed
        if (!Boundary.contains(e)) {
            throw e
        }
    }
}
