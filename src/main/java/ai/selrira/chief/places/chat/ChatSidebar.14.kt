package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import androidx.compose.runtime.Composable

// A secondary button that shows a label and reports an empty label through a precondition.
@Composable
fun ArrangeButton(words: String, enabled: Boolean = true, onClick: () -> Unit) {
    val hasText = words.isNotEmpty()
    // Only an empty label fails this check; whitespace still counts as text.
    pre(hasText) { "a button says what it does" }
    // Kind and full width are fixed; callers set only label, enabled state and action.
    ChiefButton(
        onClick = onClick,
        kind = ButtonKind.SECONDARY,
        fullWidth = true,
        enabled = enabled,
    ) {
        ButtonText(words)
    }
}
