/*
 * Draws one space invitation in a lazy chat list: each call casts the element at index to
 * SpaceInvitation and renders InvitationRow with chat inside a replace group, unless Compose may
 * skip it.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.SpaceInvitation
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ChatListInvitationItem44(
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
    // For a skip, dirty masked with 0x93 must equal 146, so the 2 and 16 unchanged bits and the
    // caller's 128 bit must all be set.
    if ((dirty and 0x93) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      val invitation = items[index] as SpaceInvitation
      // The group start and end must pair around the row call.
      composer.startReplaceGroup(946651136)
      InvitationRow(chat, invitation, composer, ChatModel.`$stable`)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
