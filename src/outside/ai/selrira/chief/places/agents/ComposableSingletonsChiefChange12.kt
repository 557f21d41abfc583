/*
 * Shows the cloud backup row while its state is still loading, with the subtitle Reading… and
 * ComposableSingletonsChiefChange11 drawing the cloud lead.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.PageRow
import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsChiefChange12: @Composable () -> Unit = {
    PageRow(
        title = "Chief in the cloud (backup)",
        subtitle = "Reading\u2026",
        leading = ComposableSingletonsChiefChange11,
    )
}
