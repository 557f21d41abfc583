/*
 * Semantics block that marks a tinted message as highlighted for accessibility services; when the
 * message is not tinted it sets no state description.
 */
package ai.selrira.chief.places.chat

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription

internal class ChatThreadBodyTintedSemantics(
    private val tinted: Boolean
) : Function1<SemanticsPropertyReceiver, Unit> {
    public override fun invoke(p1: SemanticsPropertyReceiver) {
        if (tinted) p1.stateDescription = "Highlighted message"
    }
}
