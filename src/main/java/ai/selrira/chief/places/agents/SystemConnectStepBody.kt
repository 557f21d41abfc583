/*
 * Shows one connect step directly in the caller's column: the step's title in small secondary
 * text, then the step's text in a CopyBlock.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.SystemConnectStep
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.SystemConnectStepBody(
    step: SystemConnectStep,
    colors: Palette,
) {
    ChiefText(
        step.title,
        style = ChiefType.small,
        color = colors.textSecondary,
    )
    CopyBlock(step.text)
}
