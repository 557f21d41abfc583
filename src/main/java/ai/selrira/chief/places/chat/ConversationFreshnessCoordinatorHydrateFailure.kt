/*
 * Passes a failure to selectedFailed only when notify is set, the key is still the selected one,
 * the coordinator is running and the network is available; otherwise the failure is dropped.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefError

internal fun ConversationFreshnessCoordinator.notifySelectedFailed(
    notify: Boolean,
    mapKey: ChatSavedHistory.RangeKey,
    failure: ChiefError
) {
    if (notify && mapKey == selected && running && networkAvailable) {
        selectedFailed(mapKey, failure)
    }
}
