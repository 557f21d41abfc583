package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import java.time.Instant

/**
 * Closes the pause-all dialog first, then passes the picked moment on.
 */
internal fun pauseAllDialogPick(
    onDismiss: () -> Unit,
    onReturned: (Instant) -> Unit,
    now: Instant,
) {
    onDismiss()
    onReturned(now)
}

internal fun agentPageHeaderSummary(): String = "a page has a title and a way back"

/**
 * A page header without status words; it hands everything to the full header.
 *
 * @param title      the page name, the heading.
 * @param subtitle   a short line under the title, if any.
 * @param section    the word above the title naming the section (e.g. "Agents").
 * @param onBack     taps the back link.
 */
@Composable
fun AgentPageHeader(title: String, subtitle: String?, section: String = "Agents", onBack: () -> Unit) {
    // The null fills the fuller overload's fourth slot, leaving it empty; arguments pass by
    // position, so they must keep that overload's order.
    AgentPageHeader(title, subtitle, section, null, onBack)
}

private fun SemanticsPropertyReceiver.backDescription(label: String) {
    // A label of "Agents" reads out as "Back to Agents".
    contentDescription = "Back to $label"
}
