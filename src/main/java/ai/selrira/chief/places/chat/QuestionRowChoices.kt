/*
 * Lays out a question row's choices in a flow row: one button per authored option, shown selected
 * when its id equals chosen, followed by a Reply button that sets the shared replying state.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.CardOption
import ai.selrira.chief.theme.ButtonKind

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** A question row's choices: the authored buttons, then a quiet Reply while not replying. */
@Composable
internal fun FlowRowScope.QuestionRowChoices(
    authored: List<CardOption>,
    chosen: String?,
    busy: Boolean,
    answer: (CardOption) -> Unit,
    replying: MutableState<Boolean>,
) {
    // Every button here, Reply included, is disabled while busy.
    for (opt in authored) {
        CardRowButton(
            label = opt.label,
            kind = ButtonKind.SECONDARY,
            selected = chosen == opt.id,
            enabled = !busy,
        ) { answer(opt) }
    }
    // Setting replying to true removes this button on the next recomposition, so it cannot be
    // pressed twice.
    if (!replying.value) {
        CardRowButton("Reply", ButtonKind.QUIET, enabled = !busy) {
            replying.value = true
        }
    }
}
