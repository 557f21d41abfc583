package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.ListedRun

import androidx.compose.runtime.Composable

// Runs in progress that are waiting on the user.
internal class WaitingListContent(
    private val model: CapsModel,
    private val goBack: (ListedRun) -> Unit,
    private val free: Boolean,
    private val discard: (ListedRun) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Keeps the order of model.inProgress; the filter reruns on each recomposition and may
        // yield an empty list.
        val waiting = model.inProgress.filter { it.waitsOnYou }
        InProgressGroup("Waiting on you", waiting, goBack, free, discard)
    }
}

/** The runs waiting on the person; nothing when there are none. */
@Composable
internal fun WaitingCaps(model: CapsModel, goBack: (ListedRun) -> Unit, free: Boolean, discard: (ListedRun) -> Unit) =
    WaitingListContent(model, goBack, free, discard)()
