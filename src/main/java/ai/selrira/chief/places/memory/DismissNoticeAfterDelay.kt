package ai.selrira.chief.places.memory

import kotlinx.coroutines.delay

/** Notices dismiss themselves after a short delay. */
suspend fun MemoryModel.dismissNoticeAfterDelay(notice: MemoryNotice) {
    // Six seconds; cancelling the caller's scope first leaves the notice shown.
    delay(6_000)
    dismissNotice(notice.id)
}
