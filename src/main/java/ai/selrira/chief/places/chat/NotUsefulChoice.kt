package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.NotUsefulReason
import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Button content showing the label of one "not useful" reason. */
@Composable
fun RowScope.NotUsefulChoice(choice: NotUsefulReason) {
    // Shows only the reason's label; the RowScope receiver lets it sit in a button's row content.
    ButtonText(choice.label)
}
