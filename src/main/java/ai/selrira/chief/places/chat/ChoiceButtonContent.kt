/*
 * Shows a choice option's label as button text; it can only be called inside a Row's content
 * scope.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.CardOption
import ai.selrira.chief.theme.ButtonText

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ChoiceButtonContent(option: CardOption) {
    ButtonText(option.label)
}
