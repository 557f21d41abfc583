/*
 * Renders a label whose wording flips between offering and hiding advanced connections, following
 * a shared boolean state, in the palette's secondary text color.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The caller owns the state; this class only reads it and never writes it.
 */
internal class AdvancedConnectionsLabel(
    private val colors: Palette,
    private val advancedConnections: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        ChiefText(
            if (advancedConnections.value) "Hide advanced connections" else "Advanced connections",
            ChiefType.ui,
            colors.textSecondary,
        )
    }
}
