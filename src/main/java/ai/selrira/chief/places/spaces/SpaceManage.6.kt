package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatTimes
import ai.selrira.chief.shell.LocalAskChief
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

// =============================================================================
// BRING YOUR OWN. Add a cap to this space, or build one on it from a draft.
// Admins approve drafts here; everyone else proposes them.
// =============================================================================

@Composable
fun BringSheet(
    model: SpacesModel,
    id: String,
    detail: SpaceDetail,
    onDismiss: () -> Unit,
) {
    val colors = Chief.colors
    val askChief = LocalAskChief.current

    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        modifier = Modifier,
    ) {
        SpaceAddCapPicker(model, id, onDismiss)

        Eyebrow("Build on this space", modifier = Modifier.padding(top = Tokens.Space.s2))

        // Each draft gets its own form; admin is true only for the exact role "admin", the same
        // test that picks the note below.
        detail.drafts.forEach { draft ->
            SpaceDraftForm(model, id, draft, admin = detail.role == "admin")
        }

        ChiefText(
            text =
                if (detail.role == "admin") {
                    "A cap built on this space calls the caps in it. You approve it here."
                } else {
                    "A cap built on this space calls the caps in it. You propose it here, and a " +
                        "space admin approves it."
                },
            style = ChiefType.small.at(13f),
            color = colors.textMuted,
        )

        // The click lambda is rebuilt only when onDismiss, askChief or detail changes, so the
        // button keeps a stable callback across recompositions.
        ChiefButton(
            onClick =
                remember(onDismiss, askChief, detail) {
                    { bringSheetAction(onDismiss, askChief, detail) }
                },
            kind = ButtonKind.SECONDARY,
            fullWidth = true,
        ) {
            ChiefText("Let Chief bring in a cap")
        }
    }
}

// =============================================================================
// HISTORY AND PRIVACY. Activity, the run log for managers, and history for
// new members.
// =============================================================================

@Composable
fun HistoryCard(
    chat: ChatModel,
    id: String,
    detail: SpaceDetail,
    open: (ManageSheet) -> Unit,
) {
    val m = chat.spaces
    val openPlace = LocalOpenPlace.current
    val latest = m.activity[id]?.firstOrNull()
    // An id with no log entry gives an empty list, so the log row reads "No runs yet" with a count
    // of 0.
    val runs = m.logs[id].orEmpty()

    val activity =
        CardRow("activity") {
            // The first activity entry fills the subtitle, with " · time" appended only when it
            // has a timestamp; no entries shows "Nothing yet".
            PageRow(
                title = "Activity",
                subtitle = latest?.let { "${sentence(it, chat.me)}${it.at?.let { at -> " \u00b7 ${ChatTimes.friendly(at)}" } ?: ""}" }
                    ?: "Nothing yet",
                trailingText = "\u203a",
                leading = { ChiefText("\u2022") },
                onClick = remember(openPlace) { { openPlace(Place.ACTIVITY) } },
            )
        }

    // Only managers see the run log.
    val log =
        if (detail.manages) {
            CardRow("log") {
                PageRow(
                    title = "Log",
                    subtitle = runs.firstOrNull()?.let {
                        "Last: ${it.who} ran ${it.capTitle}${it.time?.let { at -> " \u00b7 ${ChatTimes.friendly(at)}" } ?: ""}"
                    } ?: "No runs yet",
                    trailingText = "${runs.size} \u203a",
                    leading = { ChiefText("\u2022") },
                    onClick = remember(open) { { open(ManageSheet.Log) } },
                )
            }
        } else {
            // Null here means no log row at all, not an empty one, once filtered at the Card call.
            null
        }

    val history =
        CardRow("history") {
            PageRow(
                title = "History for new members",
                subtitle = "They see everything from the start",
                trailingText = "\u203a",
                leading = { ChiefText("\u2022") },
                onClick = remember(open) { { open(ManageSheet.NewMembers) } },
            )
        }

    // Rows appear in the order activity, log, history; listOfNotNull drops the log row for
    // non-managers, leaving two rows.
    Card(m, "History and privacy", listOfNotNull(activity, log, history))
}

@Composable
fun LogSheet(model: SpacesModel, id: String, detail: SpaceDetail) {
    val colors = Chief.colors
    val context = LocalContext.current
    val runs = model.logs[id].orEmpty()
    val note = model.logNotes[id]

    note?.let { ChiefText(it, style = ChiefType.small.at(13f), color = colors.textSecondary) }
    // The empty message shows only when there is neither a run nor a note, so a note alone
    // replaces it.
    if (runs.isEmpty() && note == null) {
        ChiefText("No runs yet.", style = ChiefType.small.at(13f), color = colors.textMuted)
    }

    // Failed runs show their outcome and a FAILED status in place of who ran them.
    runs.forEach { run ->
        PageRow(
            title = run.capTitle,
            subtitle = if (run.ok) logWho(run) else run.outcome,
            status = if (run.ok) null else ChiefStatus.FAILED,
            trailingText = run.time?.let { ChatTimes.friendly(it) },
        )
    }

    // Export is offered only when at least one run exists.
    if (runs.isNotEmpty()) {
        ChiefButton(
            onClick = remember(detail, runs, context) { { logSheetAction(context, detail, runs) } },
            kind = ButtonKind.QUIET,
            fullWidth = true,
        ) {
            ChiefText("Export log")
        }
    }
}
