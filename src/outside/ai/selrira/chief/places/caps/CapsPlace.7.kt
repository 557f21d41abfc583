/*
 * Holds the click handlers the caps screen wires to its buttons and rows. Each one flips a
 * MutableState<Boolean> flag that shows or hides a sheet, or calls into CapsModel, CapAuthorModel
 * or CapBuilderModel, often launching the model's suspend work on the model's own scope. Many
 * handlers first check the model's acting or working flags. While a request is in flight, a tap
 * then does nothing rather than closing a sheet under it or starting a second job. Flag writes go
 * through small setter helpers such as setBuilderOpen and setCapBuilderOpen.
 */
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

/** Template runs, and runs whose changed cap can't be improved, open on the server; a run changing a cap goes back to it; any other run opens the builder. */
private fun onRunClicked(
    model: CapsModel,
    handler: UriHandler,
    api: ChiefApi,
    author: CapAuthorModel,
    context: Context,
    builderOpen: MutableState<Boolean>,
    run: ListedRun,
) {
    // Read once into a local so the null checks below can smart-cast it for improvable and
    // goBackChanging.
    val changing = run.changing
    // For example, a non-template run whose changing cap gets null from improvable opens
    // /caps/mine/new/runs/<runId> on the server instead of being handled in the app.
    if (run.template || (changing != null && model.improvable(changing) == null)) {
        handler.openUri(api.server.url("/caps/mine/new/runs/${run.runId}").toString())
    } else if (changing != null) {
        // Ignored while the model is acting or working, so repeated taps don't start overlapping
        // goBackChanging calls.
        if (!model.acting && !model.working) model.scope.launch { model.goBackChanging(changing, run) }
    } else {
        // The builder memory is backed by the private "chief.builder" preferences. attach runs
        // before the sheet opens and before goBackNewRun is launched.
        val storage = context.getSharedPreferences("chief.builder", Context.MODE_PRIVATE)
        author.attach(PrefsBuilderMemory(storage), api.caps)
        // The builder sheet shows at once, while the run itself is restored asynchronously on the
        // model's scope.
        setBuilderOpen(builderOpen, true)
        model.scope.launch { author.goBackNewRun(run) }
    }
}

/**
 * Closes the cap builder whatever the model is doing, unlike dismissCapBuilderIfIdle below.
 */
private fun dismissCapBuilder(state: MutableState<Boolean>) {
    setCapBuilderOpen(state, false)
}

/**
 * Keeps the cap builder open while its model's working value is non-null.
 */
private fun dismissCapBuilderIfIdle(model: CapBuilderModel, state: MutableState<Boolean>) {
    if (model.working == null) setCapBuilderOpen(state, false)
}

private fun dismissBuilder(state: MutableState<Boolean>) {
    setBuilderOpen(state, false)
}

private fun openCapBuilder(state: MutableState<Boolean>) {
    setCapBuilderOpen(state, true)
}

/**
 * Leaves the builder open while the author model is working, so an in-flight run stays visible.
 */
private fun closeBuilderIfIdle(model: CapAuthorModel, state: MutableState<Boolean>) {
    if (!model.working) setBuilderOpen(state, false)
}

/**
 * Hands over from the builder to the author sheet only when the author is idle; otherwise both
 * flags stay as they are.
 */
private fun closeBuilderOpenAuthor(
    model: CapAuthorModel,
    builderOpen: MutableState<Boolean>,
    authorOpen: MutableState<Boolean>,
) {
    if (!model.working) {
        setBuilderOpen(builderOpen, false)
        setAuthorOpen(authorOpen, true)
    }
}

private fun closeBuilderAfterSave(model: CapAuthorModel, state: MutableState<Boolean>) {
    if (!model.working) setBuilderOpen(state, false)
}

/** Hides the summary and clears the changing name, reopens the builder if a confirmation was pending, then applies the change. */
private fun confirmChange(
    model: CapsModel,
    showSummary: MutableState<Boolean>,
    changingName: MutableState<String?>,
    confirmPending: MutableState<Boolean>,
    builderOpen: MutableState<Boolean>,
) {
    setShowSummary(showSummary, false)
    setChangingName(changingName, null)
    // The pending flag must be read before the next line clears it; with the two steps swapped,
    // the builder would never reopen.
    if (isConfirmPending(confirmPending)) setBuilderOpen(builderOpen, true)
    setConfirmPending(confirmPending, false)
    // applyChange is launched last, so the summary is already hidden while the change is in
    // flight.
    model.scope.launch { model.applyChange() }
}

private fun endChange(model: CapsModel) {
    model.closeChange()
}

/**
 * Closes only when not working, whereas endChange above closes regardless.
 */
private fun endChangeIfIdle(model: CapsModel) {
    if (!model.working) model.closeChange()
}

private fun clearChoice(model: CapsModel) {
    model.choose(null)
}

/**
 * Needs both acting and working to be false, the same guard chooseItem uses.
 */
private fun clearChoiceIfIdle(model: CapsModel) {
    if (!model.acting && !model.working) model.choose(null)
}

private fun showCapBuilder(state: MutableState<Boolean>) {
    setCapBuilderOpen(state, true)
}

private fun openAuthor(state: MutableState<Boolean>) {
    setAuthorOpen(state, true)
}

private fun runFirstAction(function: () -> Unit) {
    function()
}

private fun runSecondAction(function: () -> Unit) {
    function()
}

/**
 * Ignored while busy, so the selection can't change under a running action.
 */
private fun chooseItem(model: CapsModel, item: CapItem) {
    if (!model.acting && !model.working) model.choose(item.id)
}

/**
 * Launches confirmation only when not acting; the working flag is not checked here.
 */
private fun confirmRemoval(model: CapsModel) {
    if (!model.acting) model.scope.launch { model.confirmation() }
}

private fun cancelConfirmation(model: CapsModel) {
    model.dismissConfirmation()
}

