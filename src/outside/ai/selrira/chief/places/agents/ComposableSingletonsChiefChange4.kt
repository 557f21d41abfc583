/*
 * Draws the space icon as a row's leading content through RowLead.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsChiefChange4: @Composable () -> Unit = {
    RowLead(ChiefIcon.SPACE)
}
