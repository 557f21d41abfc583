/*
 * Captures every argument of a QuietWork call so the row can be passed wherever a plain composable
 * lambda is expected. Each invocation calls QuietWork again with the stored values in the same
 * order. The values are fixed when the object is built, so showing a different line, progress or
 * callback needs a new instance.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.WorkProgress
import ai.selrira.chief.client.WorkProgressClock
import ai.selrira.chief.client.places.WorkLine

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Recomposes QuietWork with the captured arguments. */
private class QuietWorkRowContent(
    private val line: WorkLine,
    private val progress: WorkProgress?,
    private val clock: WorkProgressClock?,
    private val modifier: Modifier,
    private val label: String,
    private val onClick: (() -> Unit)?,
    private val expanded: Boolean,
    private val compact: Boolean,
    private val more: (@Composable () -> Unit)?,
    private val header: (@Composable () -> Unit)?,
    private val meta: List<Pair<String, (() -> Unit)?>>,
    private val trailing: (@Composable () -> Unit)?,
    private val flags: Int,
    private val flags1: Int,
    private val flags2: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        QuietWork(
            line,
            progress,
            clock,
            modifier,
            label,
            onClick,
            expanded,
            compact,
            more,
            header,
            meta,
            trailing,
        )
    }
}
