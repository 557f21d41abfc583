/*
 * Draws one lazy-list row for the SameDomainPerson at index, pairing SameDomainRow with a click
 * action from ChatListPageSameDomainAction. That action is built from chat, the person and
 * section. An inner replace group keeps the action in the composition, so the row reuses one
 * instance until one of these inputs changes.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.SameDomainPerson
import ai.selrira.chief.client.places.SameDomainSection
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

class ChatListPageItemsDefault36(
    val items: List<Any?>,
    val chat: ChatModel,
    val section: SameDomainSection
) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Skips the row when neither the item scope nor the index has changed.
        var dirty = changed
        if ((changed and 0x6) == 0) {
            dirty = dirty or
                (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or
                (if (composer.changed(index)) 0x20 else 0x10)
        }
        if ((dirty and 0x93) == 0x92 && composer.skipping)
            composer.skipToGroupEnd()
        else {
            if (isTraceInProgress())
                traceEventStart(
                    -632812321,
                    dirty,
                    -0x1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )

            // Elements must be SameDomainPerson; any other type throws ClassCastException.
            val person: SameDomainPerson = items[index] as SameDomainPerson
            composer.startReplaceGroup(944445052)
            // The inner group holds only the remembered action. Its checks use a non-short-circuit
            // or, so every call runs and stores its value for the next comparison. Chat is
            // compared by reference, and person and section by equality.
            composer.startReplaceGroup(1831581969)
            // The click action is rebuilt only when the chat, person or section changes.
            val invalid = composer.changedInstance(chat) or
                composer.changed(person) or
                composer.changed(section)
            var value: Any? = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, as on first composition, so the action
            // is built then as well.
            if (invalid || value === Composer.Empty) {
                value = ChatListPageSameDomainAction(chat, person, section)
                composer.updateRememberedValue(value)
            }

            // The value is either the action just built or one stored earlier at this slot.
            @Suppress("UNCHECKED_CAST")
            val action: Function0<Unit> = value as Function0<Unit>
            composer.endReplaceGroup()
            SameDomainRow(person, action, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress())
                traceEventEnd()
        }
    }
}
