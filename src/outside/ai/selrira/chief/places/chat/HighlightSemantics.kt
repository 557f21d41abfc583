/*
 * Supplies a semantics block that marks a message as highlighted for accessibility and sets
 * nothing otherwise.
 */
package ai.selrira.chief.places.chat

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription

/** Announces a highlighted message to accessibility services. */
class HighlightSemantics(private val highlighted: Boolean) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // The flag is fixed per instance.
        if (highlighted) receiver.stateDescription = "Highlighted message"
    }
}
