/*
 * Shows an outcome string as plain body text in the palette's main text color.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

/**
 * Outcome as plain body text.
 */
class OutcomeText(private val outcome: String, private val colors: Palette) {
    /**
     * Invoking the instance composes the text, so it must be called from a composable.
     */
    @Composable
    operator fun invoke() = ChiefText(outcome, ChiefType.body, colors.text)
}
