/*
 * After a two-second pause, marks history failed unless the mounted range or epoch changed or a
 * page arrived meanwhile, wording set by historyOffline.
 */
package ai.selrira.chief.places.chat

import kotlinx.coroutines.delay

internal suspend fun ChatThread.showHistoryUnavailable(key: ChatSavedHistory.RangeKey, epoch: Long) {
    delay(2_000)
    if (mountedHistory != key || historyPresentationEpoch != epoch || page != null) return
    loadState = ChatThread.LoadState.Failed(
        if (historyOffline) "Messages are unavailable on this device."
        else "Messages are not saved on this device. Try again when the connection responds."
    )
}
