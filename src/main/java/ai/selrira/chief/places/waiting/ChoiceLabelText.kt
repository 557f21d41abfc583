/*
 * Draws a waiting choice's label as ChiefText in the small type style with the theme's muted text
 * color, unlike labels drawn in the main text color.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.places.WaitingChoice
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.runtime.Composable

@Composable
internal fun ChoiceLabelText(choice: WaitingChoice) {
    ChiefText(
        text = choice.label, style = ChiefType.small,
        color = Chief.colors.textMuted
    )
}
