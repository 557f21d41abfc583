/*
 * Draws the space icon as leading content, matching ChiefChange4 and 5.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsChiefChange6: @Composable () -> Unit = {
    RowLead(ChiefIcon.SPACE)
}
