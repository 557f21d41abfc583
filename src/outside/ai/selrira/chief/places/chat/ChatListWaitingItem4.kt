/*
 * Draws one waiting row of a lazy chat list: each call casts the element at index to
 * ChatWaitingShown.Row and renders WaitingRow with chat, unless Compose may skip the row.
 */
package ai.selrira.chief.places.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ChatListWaitingItem4(@JvmField val items: List<Any?>, @JvmField val chat: ChatModel) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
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
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    if ((dirty and 0x93) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      // Trace start and end are each called only while tracing is in progress, so the pair
      // matches.
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      val row = items[index] as ChatWaitingShown.Row
      composer.startReplaceGroup(935183523)
      // The last argument packs both stability flags: ChatModel.$stable in the low bits, and
      // ChatWaitingShown.Row.$stable shifted left by 3 beside it.
      WaitingRow(chat, row, composer, ChatModel.`$stable` or (ChatWaitingShown.Row.`$stable` shl 3))
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
