/*
 * Holds the arguments of one source-line call, including its click handler and content lambda, and
 * replays them through restartSourceLine whenever invoked with a Composer and a changed Int.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.LineSources
import ai.selrira.chief.theme.ChiefIcon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Runs the source line content again with the arguments it was first called with.
 */
class SourceLineRestart(
    val subject: Any,
    val title: String,
    val subtitle: String,
    val icon: ChiefIcon,
    val enabled: Boolean,
    val selected: Boolean,
    val description: String,
    val label: String,
    val textRes: Int,
    val onClick: () -> Unit,
    val contentDescription: String,
    val sources: LineSources,
    val tag: String,
    val content: @Composable () -> Unit,
    val mask1: Int,
    val mask2: Int,
    val mask3: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // All seventeen stored values go positionally in declared order, so adding or reordering a
        // constructor property must be mirrored in this call.
        restartSourceLine(
            subject, title, subtitle, icon, enabled, selected, description, label, textRes,
            onClick, contentDescription, sources, tag, content, mask1, mask2, mask3, composer, changed,
        )
    }
}
