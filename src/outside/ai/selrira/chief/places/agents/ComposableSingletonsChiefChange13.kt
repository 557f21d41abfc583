/*
 * Draws CloudLead as the lead for the row in ComposableSingletonsChiefChange14.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsChiefChange13: @Composable () -> Unit = {
    CloudLead()
}
