/*
 * Draws an AgentsNotice's words as one small line in the palette's danger colour.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable

/**
 * Shows the notice's words as one danger line.
 */
class AllowAgentNotice(
    private val notice: AgentsNotice,
    private val colors: ai.selrira.chief.theme.Palette,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The notice is fixed at construction, so showing a different notice needs a new instance.
        ai.selrira.chief.theme.ChiefText(
            notice.words,
            ai.selrira.chief.theme.ChiefType.small,
            colors.danger,
        )
    }
}
