/*
 * Draws CloudLead as the lead that ComposableSingletonsChiefChange12 passes to its row.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsChiefChange11: @Composable () -> Unit = {
    CloudLead()
}
