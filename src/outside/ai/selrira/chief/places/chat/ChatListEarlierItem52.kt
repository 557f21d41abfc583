/*
 * Draws one earlier entry of a lazy chat list: each call takes the element at index from items,
 * casts it to DirectoryEarlier and renders EarlierRow with chat, unless Compose may skip the row.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryEarlier
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ChatListEarlierItem52(
  @JvmField val items: List<Any?>,
  @JvmField val chat: ChatModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    // Compose change flags: the row is skipped when neither scope nor index changed
    var dirty = changed
    // With the bits of 6 clear, the caller gave no verdict on scope, so the composer decides: 4
    // for changed, 2 for unchanged.
    if ((changed and 6) == 0) {
      dirty = dirty or (if (composer.changed(scope)) 4 else 2)
    }
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    if ((dirty and 0x93) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      // Any element that is not a DirectoryEarlier throws ClassCastException here, so every index
      // handed in must point at one.
      val earlier = items[index] as DirectoryEarlier
      composer.startReplaceGroup(947924771)
      EarlierRow(chat, earlier, composer, ChatModel.`$stable`)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
