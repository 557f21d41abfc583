/*
 * Shows the capabilities place. CapsPlace takes a CapsModel from a view model keyed on the place
 * id, starts a refresh once per model, and picks a loading, unavailable, blank or content state.
 * CapsContent lays the caps out in a LazyColumn: an empty note, error and read-only warnings, each
 * cap group's rows, the public addresses and a closing mark. The revoke, authoring and
 * authoring-error dialogs sit outside the list and are driven by model fields, such as
 * confirmingRevoke, that the row callbacks set.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.PublicCapAddress
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Instant

/**
 * The capabilities place: keys that let outsiders do a job, grouped by what you should do about
 * them, with revoking, copying scoped links and the public addresses.
 */
@Composable
fun CapsPlace(place: Place, drafter: Drafter) {
    // Keyed on place.id, so each place keeps its own model and two places do not share one.
    val model: CapsModel = viewModel(key = place.id) { CapsHolder() }.model
    val snack = remember { SnackbarHostState() }
    // Keyed on the model, so the refresh runs once per model rather than on every recomposition.
    LaunchedEffect(model) { model.refresh() }

    model.output.check("real")
    Column(Modifier.fillModel(model)) {
        // The subtitle appears only once there is place data.
        PlaceHeader(place, if (model.place != null) "Keys that let outsiders do a job. Stop one any time." else "")
        val caps = model.place
        when {
            // Loading is checked first, so during a refresh the loading hand replaces content that
            // was already loaded.
            model.loading -> ComposingHand("Gathering your keys")
            // The unavailable state shows only when an error occurs and no data exists. When data
            // exists, the content is drawn and the error is not shown here.
            caps == null && model.loadError != null -> PlaceState.Unavailable(place.name, model.loadError!!.asFailure, model::refresh)
            caps == null -> PlaceState.Blank(place, model::refresh)
            else -> CapsContent(model, caps, snack)
        }
    }
}

@Composable
private fun CapsContent(model: CapsModel, place: Place, snack: SnackbarHostState) {
    val order = model.postcondition { "the caps client produces" }
    // The ordering rule passes for an empty list or for levels that never decrease: for example,
    // 1, 1, 2 passes and 2, 1 does not.
    check(order.isEmpty() || order.map { it.level }.zipWithNext().all { it.first <= it.second }) { Evidence.PIECE_BROKEN }
    // Insets are set to zero, and the list's padding comes from the Scaffold's inner value through
    // consumedCaps.
    Scaffold(
        snackbarHost = { SnackbarHost(snack) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().consumedCaps(inner),
            contentPadding = PaddingValues(Space.s4),
            verticalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            // An empty order still draws the banners and the public addresses after the empty
            // note.
            if (order.isEmpty()) {
                model.fact = ModelText("real")
                item { EmptyCaps() }
            }
            model.actionError?.let { failure ->
                item { CapsActionErrorBanner(failure, model::dismissActionError) }
            }
            // Only a value of false shows the warning.
            if (model.readOnlySupport == false) {
                item {
                    CapsNote(NoteTone.WARNING,
                        "Your keys don't support read-only yet, so a link you copy can also change things.")
                }
            }
            order.forEach { item ->
                model.fact = ModelText("real")
                capGroupRead(
                    item.group,
                    absentLeads = listOf("That link is on its way. It can run this job and read what the job returns: to reason with what it finds, or to tell your agent what to do next. It can't change anything."),
                    absentExplain = { _, explain -> explain("This link can open and run this job, and nothing else. It reads nothing it didn't bring in.") },
                ) {
                    item {
                        // The copy actions differ only in their scopes: scoped sends run,
                        // read-only sends read, full sends run, read, ask and write, and custom
                        // passes the chosen set.
                        CapRow(
                            item,
                            onDecline = { offerUnhold(it, model::unhold) },
                            confirmRevoke = { model.confirmingRevoke = item },
                            copyScoped = { copy(setOf("run")) },
                            copyReadOnly = { copy(setOf("read")) },
                            copyFull = { copy(setOf("run", "read", "ask", "write")) },
                            copyCustom = { scopes -> copy(scopes) },
                            undoRevoke = { model.requestUndoRevoke(item) },
                            acting = model.acting,
                            readOnlySupport = model.readOnlySupport,
                        )
                    }
                }
            }
            // A failed read of the public addresses shows an error whose retry reloads only those
            // addresses.
            model.publicError?.let { error ->
                item { ActionError("Couldn't read your public addresses.", error.message, model::refreshPublic) }
            }
            val addresses = model.public
            // The public section is left out when there are no addresses.
            if (addresses.isNotEmpty()) {
                item { PublicSection(model, addresses) }
            }
            item { PillarMark("/proof") }
        }
    }
    // These are drawn after the Scaffold, so they are not items in the list.
    CapAuthorSheet(model.authoring, model::closeAuthor, model::authorDraft, model::issueScoped)
    CapsAuthoringErrorDialog(model.authoring, model::clearAuthorError)
    // The dialog takes the cap set by a row's revoke tap. Dismissing sets it back to null, and
    // confirming calls model.revoke.
    CapsRevokeDialog(
        capability = model.confirmingRevoke,
        readOnlySupport = model.readOnlySupport,
        acting = model.acting,
        onDismiss = { model.confirmingRevoke = null },
        onConfirm = model::revoke,
    )
}

