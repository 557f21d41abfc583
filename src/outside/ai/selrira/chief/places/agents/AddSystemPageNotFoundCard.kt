/*
 * Renders a short not-found message as a composable column body: a title naming the system and a
 * note on where Chief looks. It takes no actions and keeps no state.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Shown when Chief hasn't found the system on any computer where it runs. */
internal class AddSystemPageNotFoundCard(private val name: String, private val colors: Palette) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        ChiefText("Chief hasn't found $name yet", ChiefType.compact, colors.text)
        ChiefText("It looks on each computer where Chief runs.", ChiefType.small, colors.textSecondary)
    }
}
