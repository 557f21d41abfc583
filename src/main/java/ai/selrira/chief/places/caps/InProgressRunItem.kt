package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.ListedRun
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Row adapter — `remember(..., run)` keyed per item scopes the
 * Discard / Back-to-chat lambdas to one run.
 */
@Composable
fun InProgressRunItem(run: ListedRun, free: Boolean, discard: (ListedRun) -> Unit, goBack: (ListedRun) -> Unit) {
    // Keyed on run as well as discard, so a row reused for another run never fires for the
    // previous one.
    val onDiscard = remember(discard, run) { { discard(run) } }
    val onBack = remember(goBack, run) { { goBack(run) } }
    InProgressRow(run, free, onDiscard, onBack)
}
