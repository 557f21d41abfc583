/*
 * Shows the Chief in the cloud row for a Chief that doesn't offer it, using
 * ComposableSingletonsChiefChange13 as the lead beside the title.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.PageRow
import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsChiefChange14: @Composable () -> Unit = {
    PageRow(
        title = "Chief in the cloud",
        subtitle = "This Chief doesn't offer Chief in the cloud",
        leading = ComposableSingletonsChiefChange13,
    )
}
