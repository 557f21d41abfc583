package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.ListedRun

import androidx.compose.runtime.Composable

// Runs in progress that are not waiting on the user.
internal class InProgressListContent(
    private val model: CapsModel,
    private val goBack: (ListedRun) -> Unit,
    private val free: Boolean,
    private val discard: (ListedRun) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Together with WaitingListContent this splits inProgress by waitsOnYou, so each run lands
        // in exactly one group.
        val more = model.inProgress.filter { !it.waitsOnYou }
        InProgressGroup("In progress", more, goBack, free, discard)
    }
}

/** The runs still in progress that wait on nobody; nothing when there are none. */
@Composable
internal fun InProgressCaps(model: CapsModel, goBack: (ListedRun) -> Unit, free: Boolean, discard: (ListedRun) -> Unit) =
    InProgressListContent(model, goBack, free, discard)()
