/*
 * Lays out the rename dialog's body as a column: a small note naming the space, then a text field
 * for the name. Each edit is written straight into the caller's MutableState, so the typed name is
 * held outside this composable.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** The dialog's body: a note about scope, and the new name. */
@Composable
internal fun RenameDiscussionFields(model: ChatModel, space: String, colors: Palette, state: MutableState<String>) {
    // Tokens.Space.s2 sets the gap between the note and the field.
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText(
            "Its messages stay as they are, for everyone in ${model.spaces.name(space)}.",
            ChiefType.small,
            colors.textSecondary
        )
        // The change lambda is remembered per state object, so recompositions reuse one lambda
        // until a different state is passed in.
        ChiefField(
            state.value,
            remember(state) { { value: String -> state.value = value } },
            "The discussion's name"
        )
    }
}
