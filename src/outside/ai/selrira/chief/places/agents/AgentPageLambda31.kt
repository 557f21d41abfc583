/*
 * Draws one activity row from an AgentActivity paired with its repeat count, titled via
 * AgentsWords.activity.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentActivity
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.PageRow
import androidx.compose.runtime.Composable

@Composable
internal fun AgentPageLambda31(pair: Pair<AgentActivity, Int>) {
    val (activity, repeats) = pair

    PageRow(
        title = AgentsWords.activity(activity),
        // Repeated entries show their count instead of a time.
        supporting = when {
            // A count of 3 shows "3×"; 1 or less falls back to the date, or none.
            repeats > 1 -> "${repeats}\u00d7"
            else -> activity.date?.let { AgentPageWords.clock(it) }
        },
        lead = {
            Lead(
                when {
                    // cap wins over key; with neither set, REFRESH.
                    activity.cap != null -> ChiefIcon.CAP
                    activity.key != null -> ChiefIcon.KEY
                    else -> ChiefIcon.REFRESH
                }
            )
        },
    )
}
