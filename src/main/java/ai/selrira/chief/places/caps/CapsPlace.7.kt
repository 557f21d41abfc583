package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ListedRun
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.manage.AskChiefBar
import ai.selrira.chief.places.manage.ManageTipNote
import ai.selrira.chief.places.manage.ManageTips
import ai.selrira.chief.places.manage.ManageWords
import ai.selrira.chief.shell.LocalOrgChoice
import ai.selrira.chief.shell.OrgScopeNote
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.EmptyAction
import ai.selrira.chief.theme.EmptyState
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.ManageEmptyPanel
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.launch
import ai.selrira.chief.theme.ChiefButton
import androidx.compose.material3.Text

/** The caps list: notes, the keep form, and the caps grouped by state, or a reading, failed or empty view. */
@Composable
internal fun CapsListBody(
    model: CapsModel,
    api: ChiefApi,
    tips: ManageTips,
    make: () -> Unit,
    goBack: (ListedRun) -> Unit,
    gallery: (String) -> Unit,
    keeping: Boolean,
    closeKeeping: () -> Unit,
    openGuest: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    ManageColumn {
        AskChiefBar(ManageWords.CAPS_ASK)
        ManageTipNote(tips, Place.CAPS)
        val outcome = model.outcome
        if (outcome != null) CapsNote(NoteTone.SUCCESS, outcome)
        val actionFailure = model.actionFailure
        if (actionFailure != null) CapsNote(NoteTone.DANGER, actionFailure.message)
        if (keeping) CapKeepForm(model) { closeKeeping() }
        val phase = model.phase
        when {
            phase is CapsModel.Phase.Idle || phase is CapsModel.Phase.Loading ->
                CapsReading("Reading your caps…")
            // A failed read with nothing cached replaces the list with a retry view. If items
            // exist, the last list stays under a warning.
            phase is CapsModel.Phase.Failed && model.items.isEmpty() ->
                EmptyState(
                    ChiefIcon.ALERT,
                    "Caps couldn't be read",
                    phase.error.message,
                    action = EmptyAction("Try again", ButtonKind.SECONDARY, ChiefIcon.REFRESH) { scope.launch { model.reload() } },
                )
            else -> {
                if (phase is CapsModel.Phase.Failed) {
                    CapsNote(NoteTone.WARNING, "This is what Chief said last. ${phase.error.message}")
                }
                model.notes.forEach { note -> CapsNote(NoteTone.INFO, note) }
                val idle = !model.acting && !model.working
                // This discards the run, unlike goBack, which is passed alongside it.
                val goBackFn: (ListedRun) -> Unit = { run -> model.scope.launch { model.discard(run) } }
                // Waiting and in-progress runs still show when there are no caps, above the empty
                // panel.
                if (model.items.isEmpty()) {
                    WaitingCaps(model, goBack, idle, goBackFn)
                    InProgressCaps(model, goBack, idle, goBackFn)
                    val empty = Place.CAPS.empty
                    ManageEmptyPanel(empty.title, empty.message) {
                        ChiefButton(onClick = make, kind = ButtonKind.PRIMARY, fullWidth = true) { Text("Add") }
                    }
                    CapExamples(api, gallery)
                } else {
                    // Narrows each group to the chosen org, if one is chosen.
                    val choice = LocalOrgChoice.current
                    // With no org chosen, every group is kept whole.
                    val filter: (List<CapItem>) -> List<CapItem> = { list ->
                        if (choice == null) list else list.filter { choice.keeps(it.org) }
                    }
                    OrgScopeNote()
                    WaitingCaps(model, goBack, idle, goBackFn)
                    CapGroup("Made by you", filter(model.live), model, openGuest)
                    InProgressCaps(model, goBack, idle, goBackFn)
                    CapGroup("Held by you", filter(model.heldByYou), model)
                    InactiveGroup(filter(model.ended), model, openGuest)
                    // The public group is left out entirely when it has no caps.
                    if (model.publicCaps.isNotEmpty()) PublicGroup(model)
                }
            }
        }
    }
}
