/*
 * Lays out the rename dialog's body as a left-aligned column: a small note that names the
 * discussion's space, then an editable field tied to a shared title state. The field reads and
 * writes newTitle directly, so the text typed so far lives only in that state, and the dialog's
 * owner reads the chosen name from it.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

/** Body of the rename dialog: a note on what renaming keeps, and the field for the new name. */
internal class DiscussionNameColumn(
    val model: SpacesModel,
    val ref: SpaceDiscussionRef,
    val colors: Palette,
    val newTitle: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            horizontalAlignment = Alignment.Start,
        ) {
            // The space's name comes from model.name(ref.space) each time this text is composed.
            ChiefText(
                "Its messages stay as they are, for everyone in ${model.name(ref.space)}.",
                type = ChiefType.small,
                color = colors.textSecondary,
            )
            // The field shows newTitle.value, and each change overwrites it with the whole new
            // text.
            ChiefField(
                value = newTitle.value,
                onValueChange = { newTitle.value = it },
                hint = "The discussion's name",
            )
        }
    }
}
