/*
 * Draws one guest entry of a lazy chat list: each call casts the element at index to
 * DirectoryGuest and renders GuestRow with chat and the title of the captured cap, unless Compose
 * may skip the row.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryCap
import ai.selrira.chief.client.places.DirectoryGuest
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ChatListGuestItem40(
  @JvmField val items: List<Any?>,
  @JvmField val chat: ChatModel,
  @JvmField val cap: DirectoryCap,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    // Compose change flags: the row is skipped when neither scope nor index changed
    var dirty = changed
    if ((changed and 6) == 0) {
      dirty = dirty or (if (composer.changed(scope)) 4 else 2)
    }
    // This is the same check for index, in the bits of 0x30: 32 when the composer sees a new
    // index, 16 when it matches.
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    if ((dirty and 0x93) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      val guest = items[index] as DirectoryGuest
      composer.startReplaceGroup(946125562)
      // cap.title is read on each run that is not skipped, so a new title shows on the next full
      // run.
      GuestRow(chat, guest, cap.title, composer, ChatModel.`$stable`, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
