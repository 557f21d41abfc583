/*
 * Builds the two Compose bodies of the caps place: a list body and a detail body for one chosen
 * cap. The list shows the caps the agent runs, the offered caps, email reply rules, the runs
 * queue, tips and guest boards. Both bodies read their state from a shared CapsModel and route
 * taps back into it, launching suspend work on model.scope. The list body is driven entirely by
 * model.phase. The detail body and its title cast the chosen item to CapItem.Cap, so callers must
 * only hand them caps. The detail shows the cap's browser or a pane to open it, reach info, a
 * delete that asks twice, an optional refocus panel and lifecycle tests.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.BuilderApi
import ai.selrira.chief.client.places.CapPendingChange
import ai.selrira.chief.client.places.ListedRun
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.manage.ManageTips
import ai.selrira.chief.places.manage.rememberManageTips
import ai.selrira.chief.places.spaces.LocalSpacesModel
import ai.selrira.chief.places.spaces.SpacesModel
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceAction
import ai.selrira.chief.shell.PlacePage
import ai.selrira.chief.sync.SyncEngine
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.UndoSnackbar

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/** The list view: the caps the agent runs, the offered caps, email replies, runs and tips. */
@Composable
internal fun CapsListBody(
    model: CapsModel,
    api: ChiefApi,
    tips: ManageTips,
    onMake: () -> Unit,
    onOpenRun: (ListedRun) -> Unit,
    onStartNew: (String) -> Unit,
    keeping: Boolean,
    onKeep: () -> Unit,
    onOpenGuest: (String) -> Unit,
) {
    // The when binds phase so the Failed branch can read its reason. Loading shows a row, Failed
    // shows a retry, and only Loaded renders the content below.
    when (val phase = model.phase) {
        CapsModel.Phase.Loading -> LoadingRow("Loading your caps…")
        is CapsModel.Phase.Failed -> ErrorState(phase.reason, null, "Retry") {
            // Retry calls onLoad with the caps client.
            onLoad(model, api.caps)
        }
        CapsModel.Phase.Loaded -> Column(verticalArrangement = Arrangement.spacedBy(Space.s4)) {
            // Share the whole board, not a single cap.
            ShareYourBoard(model) { model.share(api.caps, disabledSalt()) }

            SectionTitle("Each tab in the Cap browser is one cap.")
            SectionHint("Chief drives every allowed site, in one chat.")
            // Running caps on the left, offered caps on the right.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.s3),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The two cards share the row by weight, 0.42 to 0.58, so the running list takes a
                // bit under half the width.
                ManageSurfaceCard(
                    title = "What your agent is running",
                    trailing = {
                        ManageActionButton(
                            "Add a cap",
                            icon = ChiefIcon.PLUS,
                            onClick = onMake,
                        )
                    },
                    modifier = Modifier.weight(0.42f),
                ) {
                    // busy is true when any listed run has status "running". Each column pair is
                    // the length of a header word plus an alignment, e.g. "Usage".length gives 5
                    // with "right". The last column uses Int.MAX_VALUE.
                    ManageRunBoard(
                        busy = model.runs.any { it.status == "running" },
                        columns = listOf(
                            "Cap".length to "left",
                            "ON".length to "left",
                            "Usage".length to "right",
                            "Limit".length to "left",
                            Int.MAX_VALUE to "left",
                        ),
                        empty = "Connect one from the hub or ask Chief",
                        footer = "In the Cap browser, each open site is a cap. " +
                            "\"Running\" pulses while an agent drives that tab right now.",
                    ) {
                        model.caps.forEachIndexed { index, cap ->
                            val on = cap.enabled ?: false
                            // A null enabled counts as off, giving an unfilled row and a faint
                            // "off". Usage is trimmed and a blank or null usage shows "quiet": "
                            // " becomes "quiet" and " 3 runs " becomes "3 runs". A null limit
                            // shows "any site". The last row has no divider because its index
                            // equals lastIndex.
                            ManageRunBoardRow(
                                filled = on,
                                cells = listOf(
                                    cap.label to null,
                                    (if (on) "on" else "off") to if (on) "accent" else "faint",
                                    cap.usage?.trim()?.takeIf { it.isNotEmpty() }?.let { it to "faint" }
                                        ?: ("quiet" to "faint"),
                                    (cap.limit ?: "any site") to "faint",
                                    cap.note to "muted",
                                ),
                                divider = index < model.caps.lastIndex,
                                onClick = { model.choose(CapItem.Cap(cap)) },
                            )
                        }
                    }
                }
                ManageSurfaceCard(
                    title = "Offered caps",
                    hint = "Loads only if another budget fits.",
                    modifier = Modifier.weight(0.58f),
                ) {
                    CapOfferList(model)
                }
            }
            SectionTitle("Reply by email")
            SectionHint(
                "Chief picks up marked emails and replies in one pass. " +
                    "It watches a thread while a run is open.",
            )
            // After a rule is sent via Chief, temper is called synchronously, then readRuns is
            // launched so the runs queue reloads.
            EmailReplyRules(
                api.email,
                afterViaChief = {
                    model.temper()
                    model.scope.launch { model.readRuns() }
                },
            )
            // RunsQueue gets the runs, the improvingAny flag and the caller's handler for opening
            // a run.
            RunsQueue(model.runs, model.improvingAny, onOpenRun)
            SectionTitle("A shared space uses a Cap somebody else runs")
            // Tip replies pass the current acting flag and the model's scope along to sendTip.
            ManageTips(
                tips,
                onReply = { reply -> model.sendTip(model.acting, reply, api.caps, model.scope) },
            )
            // onKeep is used both to show the field and to leave it. After a successful keep, the
            // caps are reloaded before onKeep runs.
            if (keeping) {
                KeepCapField(
                    onCancel = onKeep,
                    onKept = {
                        model.reload(api.caps)
                        onKeep()
                    },
                )
            } else {
                ButtonRow(Space.s4) {
                    ChiefButton(onClick = onKeep) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ChiefIcon(ChiefIcon.PLUS, small = true)
                            Box(Modifier.width(6.dp))
                            Text("Keep a cap someone gave you")
                        }
                    }
                }
            }
            // Boards that others share, opened as guest Caps.
            GuestBoardSection(model, onOpenGuest)
            Text(
                "Settings · Account · your tip-lines: undeletable, still in caps.",
                color = Chief.colors.faint,
                style = Chief.type.meta,
            )
        }
    }
}

// ── Detail (a cap) ────────────────────────────────────────────────────────

@Composable
internal fun CapDetailBody(
    model: CapsModel,
    chosen: CapItem,
    builder: CapBuilderModel,
    builderApi: BuilderApi?,
    onBuilder: () -> Unit,
) {
    // The cast requires chosen to be a CapItem.Cap; any other item throws ClassCastException here.
    val capItem = chosen as CapItem.Cap
    Column(
        verticalArrangement = Arrangement.spacedBy(Space.s4),
    ) {
        CapBrowser(model)

        // Reach on the narrower column, the cap's actions on the wider one.
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
            // Reach and the cap's actions share the row 0.34 to 0.66.
            ManageSurfaceCard(
                title = "Reach",
                hint = "What leaves the building.",
                modifier = Modifier.weight(0.34f),
            ) {
                SettingsCaption("Entry", "Compose or Event Cap.")
                // A null entry shows "Direct action" and a null limit shows "Any site".
                Text(
                    capItem.cap.entry ?: "Direct action",
                    color = Chief.colors.ink,
                    style = Chief.type.bodySmall,
                )
                SettingsCaption("Limit", "The strongest limit names the ceiling.")
                Text(
                    capItem.cap.limit ?: "Any site",
                    color = Chief.colors.ink,
                    style = Chief.type.bodySmall,
                )
            }
            ManageSurfaceCard(
                title = "This Cap",
                hint = "Delete, Refocus, and its engine.",
                modifier = Modifier.weight(0.66f),
            ) {
                CapActionBar(model, capItem, onBuilder)
                CapRuntimeRefocus(model, builderApi)
            }
        }

        // Setup plan and its tests, while the cap has a lifecycle.
        model.lifecycle?.let { lifecycle ->
            CapLifecycleTests(lifecycle)
            // The phase is picked in order: Building, then Failed with its message, then Reviewing
            // once a plan exists, else Idle. So a failed lifecycle that has a plan still shows
            // Failed. Approve does nothing when builderApi is null.
            ManageRequestPanel(
                phase = when {
                    lifecycle.phase is LifecyclePhase.Building -> ManageRequestPhase.Building
                    // The explicit cast is needed because lifecycle.phase, a property, doesn't
                    // smart-cast after the is check.
                    lifecycle.phase is LifecyclePhase.Failed ->
                        ManageRequestPhase.Failed((lifecycle.phase as LifecyclePhase.Failed).message)
                    lifecycle.hasPlan -> ManageRequestPhase.Reviewing
                    else -> ManageRequestPhase.Idle
                },
                summary = "Lets this cap's agent call the cap's Cell, not another app of yours.",
                onApprove = { builderApi?.let { lifecycle.build(it) } },
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Space.s3),
            verticalArrangement = Arrangement.spacedBy(Space.s3),
        ) {
            // Both buttons wrap the cap in a fresh CapItem.Cap rather than passing chosen itself.
            ShareButton { model.offerShare(CapItem.Cap(capItem.cap)) }
            CapRecallButton { model.recall(CapItem.Cap(capItem.cap)) }
        }
    }
}

/** The cap's web window while it runs; until then a pane with the door to open it. */
@Composable
private fun CapBrowser(model: CapsModel) {
    // Read once so the null check smart-casts for RunningCapBrowser.
    val running = model.running
    if (running != null) {
        RunningCapBrowser(model.scope, running)
    } else {
        val jar = LocalUriHandler.current
        ChiefPanel(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    ChiefIcon(ChiefIcon.CAPS, small = true)
                    Box(Modifier.width(Space.s2))
                    Text("Every chat here runs in your simulator — not the builder's.", color = Chief.colors.faint, style = Chief.type.meta)
                }
                Text("Open the web window to meet the door for this Cap on the device.", color = Chief.colors.muted, style = Chief.type.meta)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    // While opening, a spinner and label sit before the button, which stays
                    // tappable.
                    if (model.opening) {
                        ChiefSpinner(Modifier.padding(end = Space.s2))
                        Text("Opening the web window…", color = Chief.colors.faint, style = Chief.type.meta)
                        Box(Modifier.width(Space.s3))
                    }
                    // open is only called when the uri handler is non-null.
                    InlineTextButton("Open the web window ↗") { jar?.let { open(model, it) } }
                }
            }
        }
    }
}

/** Open in the builder or delete; deleting asks once more. */
@Composable
private fun CapActionBar(
    model: CapsModel,
    chosen: CapItem.Cap,
    onBuilder: () -> Unit,
) {
    // The second confirmation is matched by slug, so only the cap whose slug equals the armed
    // cap's shows the final delete.
    if (model.armedCap?.slug == chosen.cap.slug) {
        InlineError("A cap's gone for good.")
        ButtonRow {
            ChiefButton(onClick = model::dismissArmed) { Text("Cancel") }
            // deleteCap takes no cap; it acts on the one askDelete armed.
            ChiefButton(onClick = { model.deleteCap() }) { Text("Delete it for good") }
        }
    } else {
        ButtonRow {
            // Only custom == true gives "Refocus"; a null custom counts as not custom.
            ChiefButton(onClick = onBuilder) { Text(if (chosen.cap.custom == true) "Refocus ↗" else "Open in builder ↗") }
            ChiefButton(onClick = { model.askDelete(chosen.cap) }) { Text("Delete") }
        }
    }
}

/**
 * Shows a refocus request panel for the cap. It renders nothing when the model reports a shared
 * runtime cap or there is no builder API.
 */
@Composable
private fun CapRuntimeRefocus(model: CapsModel, builderApi: BuilderApi?) {
    if (model.capsAtSharedRuntimeCap || builderApi == null) return

    // Keyed on model and builderApi, so a new API instance brings a fresh refocus model and drops
    // the typed request.
    val capRefocus = remember(model, builderApi) { CapRefocusModel(model, builderApi) }
    val capEndpoint = builderApi.cellEndpoint
    ChiefPanel(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
            Text("Refocus", color = Chief.colors.ink, style = Chief.type.bodySmall)
            Text(
                "Describe the job first. The hosted builder reads, plans, builds, tests, and installs through this Cap's own Cell.",
                color = Chief.colors.faint,
                style = Chief.type.meta,
            )
            // The field and the button are both disabled while a refocus runs, so the request
            // can't change mid-run.
            ChiefTextField(
                value = capRefocus.request,
                onValueChange = { capRefocus.request = it },
                placeholder = "What should change?",
                enabled = !capRefocus.running,
                modifier = Modifier.fillMaxWidth(),
                minLines = 3,
            )
            // improve gets the cell endpoint that was read from builderApi when this composed.
            ChiefButton(
                primary = true,
                enabled = !capRefocus.running,
                onClick = { capRefocus.improve(capEndpoint) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (capRefocus.running) "Refocusing…" else "Refocus this Cap")
            }
        }
    }
}

/** The title of the chosen cap's detail. */
@Composable
private fun CapsDetailTitle(chosen: CapItem, model: CapsModel) {
    // Same rule as CapDetailBody: chosen must be a CapItem.Cap or the cast throws.
    ChiefPageTitle(model.detailTitle((chosen as CapItem.Cap).cap))
}

