/*
 * Draws the space icon as leading content, the same as ChiefChange4.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsChiefChange5: @Composable () -> Unit = {
    RowLead(ChiefIcon.SPACE)
}
