/*
 * Draws one archived entry of a lazy chat list: each call takes the element at index from items,
 * casts it to DirectoryArchived and renders ArchivedRow with chat, unless Compose may skip the
 * row.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectoryArchived
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ChatListArchivedItem48(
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
    if ((changed and 6) == 0) {
      dirty = dirty or (if (composer.changed(scope)) 4 else 2)
    }
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // Skipping needs the masked value 146: the 2 and 16 unchanged bits plus the 128 bit, which
    // only changed can supply.
    if ((dirty and 0x93) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      // An element of another type throws ClassCastException here, and an index past the end of
      // the list throws IndexOutOfBoundsException.
      val archived = items[index] as DirectoryArchived
      composer.startReplaceGroup(947824610)
      ArchivedRow(chat, archived, composer, ChatModel.`$stable`)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
