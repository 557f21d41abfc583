package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.array
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.Checkbox
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.places.spaces.Lead
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import kotlinx.serialization.json.JsonObject

// The review page that lists what the agent will do, its status notes, and the sheet it opens.
@Composable
internal fun NewAgentReview(
    model: AgentsModel,
    api: ChiefApi,
    shown: AgentSetupReview,
    card: AgentSetupReview.Card,
    canEdit: Boolean,
    busy: Boolean,
    problem: String?,
    statusMessage: String?,
    applied: List<String>,
    made: String?,
    undoChange: String?,
    firstRunReceipt: Pair<String, String>?,
    fullAccessConfirmed: Boolean,
    confirmFullAccess: (Boolean) -> Unit,
    change: (JsonObject) -> Unit,
    turnOn: () -> Unit,
    openMade: (String) -> Unit,
    discard: () -> Unit,
    undo: (String) -> Unit,
    openPage: (String, Boolean) -> Unit,
) {
    // Requires that this review belongs to the given card and sets up a new agent rather than
    // updating an existing one.
    pre(shown.card == card && shown.updatesAgent.not()) { "Review does not match the card." }
    val c = Chief.colors
    // Trimming a trailing slash keeps the appended paths from starting with a double slash.
    val origin = api.server.origin.trimEnd('/')
    // Keyed on the review id, so moving to a different review closes any open sheet.
    var openSheet by remember(shown.id) { mutableStateOf<ReviewSheet?>(null) }
    // Rows become editable only with edit rights, no request in flight, and no draft still pending
    // from Chief.
    val canOpenControls = canEdit && busy.not() && shown.pending.not()
    CreateFrame(
        "‹ Back", "Review · 2 of 2",
        model::pop,
        if (canEdit && made == null) "Discard" to fun() { if (busy.not()) discard() } else null,
        {
            problem?.let { AgentsNote(AgentsNoteTone.BAD, PlaceIcon.of(ChiefIcon.ALERT), it) }
            when {
                made != null -> ChiefButton({ openMade(made) }, ButtonKind.PRIMARY, fullWidth = true) {
                    ChiefText("See the agent", ChiefType.ui, Chief.colors.text)
                }
                // With no agent made yet but a status message shown, no primary button appears at
                // all.
                statusMessage == null -> ChiefButton(
                    turnOn,
                    ButtonKind.PRIMARY,
                    fullWidth = true,
                    enabled = shown.ready && busy.not() && (shown.fullAccessWarning == null || fullAccessConfirmed)
                ) {
                    val label = when {
                        busy -> "Turning on…"
                        // Some changes already went through, so the button finishes the remaining
                        // ones.
                        applied.isNotEmpty() -> "Finish turning on"
                        else -> "Turn on"
                    }
                    ChiefText(label, ChiefType.ui, Chief.colors.text)
                }
            }
        },
    ) {
        ReviewHeading(card.name)
        if (shown.pending) ChiefText("Chief is drafting…", ChiefType.small, c.textSecondary)
        shown.chiefProblem?.let { AgentsNote(AgentsNoteTone.BAD, PlaceIcon.of(ChiefIcon.ALERT), it) }
        statusMessage?.let { AgentsNote(AgentsNoteTone.INFO, PlaceIcon.of(ChiefIcon.CHECK), it) }
        if (applied.isNotEmpty()) AgentsNote(
            AgentsNoteTone.INFO, PlaceIcon.of(ChiefIcon.CHECK), "Already applied: ${applied.joinToString(", ")}."
        )
        ManageList(ReviewSheet.entries.toList()) {
            PlaceRow(
                title = if (it == ReviewSheet.AUTHORITY) "Can the agent" else it.label,
                value = it.value(card),
                icon = it.icon,
                last = it.ordinal == ReviewSheet.entries.lastIndex,
                onEdit = if (canOpenControls) { { openSheet = it } } else null,
                editable = canOpenControls
            )
        }
        if (shown.needs.isNotEmpty()) {
            ChiefText("Still needed", ChiefType.uiStrong, c.text, Modifier.semantics { heading() })
            shown.needs.forEach { AgentsNote(AgentsNoteTone.INFO, PlaceIcon.of(ChiefIcon.INFO), it) }
        }
        // Any accounts section text other than "None waiting" means accounts still need connecting
        // on the web review page.
        if (shown.sections.any { it.id == "accounts" && it.text != "None waiting" })
            ChiefButton({ openPage("$origin/agents/add/review/${shown.id}", false) }, ButtonKind.SECONDARY, enabled = busy.not()) {
                ChiefText("Connect accounts", ChiefType.ui, Chief.colors.text)
            }
        // Folder choice is offered when any space entry has level "folders".
        val folderAssist = canEdit && shown.fields["spaces"].array.orEmpty()
            .any { it.obj?.get("level").string == "folders" }
        if (folderAssist) ChiefButton({
            openPage("$origin/agents/add/review/${shown.id}", false)
        }, ButtonKind.SECONDARY, enabled = busy.not()) {
            ChiefText("Choose folders", ChiefType.ui, Chief.colors.text)
        }
        val accessDetails = shown.sections.firstOrNull { it.id == "computerAccess" }
        val localComputer = shown.fields["computerAccess"].obj
        // The full-access card needs both the "full" access field and a matching section; the
        // checkbox appears only with a warning.
        if (localComputer?.get("access").string == "full" && accessDetails != null) {
            Column(
                Modifier.fillMaxWidth().chiefCard(c).padding(Tokens.Space.s3),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)
            ) {
                ChiefText(accessDetails.title, ChiefType.uiStrong, c.text)
                ChiefText(accessDetails.text, ChiefType.ui, c.text)
                shown.fullAccessWarning?.let { warning ->
                    ChiefText(warning, ChiefType.small, c.warning)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(fullAccessConfirmed, confirmFullAccess, enabled = busy.not())
                        ChiefText("I confirm the full computer access shown above.", ChiefType.ui, c.text)
                    }
                }
            }
        }
        // The repair link only appears when the receipt's first value matches this review's id;
        // its second value is sent as the change query.
        firstRunReceipt?.takeIf { it.first == shown.id }?.second?.let { change ->
            ChiefButton({
                openPage("$origin/agents/add/review/${shown.id}?change=$change#first-run", true)
            }, ButtonKind.SECONDARY, enabled = busy.not()) {
                ChiefText("Repair", ChiefType.ui, Chief.colors.text)
            }
        }
        if (undoChange != null) {
            ChiefButton({ undo(undoChange) }, ButtonKind.SECONDARY, enabled = busy.not()) {
                ChiefText("Undo", ChiefType.ui, Chief.colors.text)
            }
            ChiefText("Connected accounts stay connected.", ChiefType.small, c.textSecondary)
        }
    }
    val close: () -> Unit = { openSheet = null }
    // Each sheet applies its change before closing; no open sheet renders nothing.
    when (openSheet) {
        ReviewSheet.JOB -> JobSheet(shown, close) {
            change(it); close()
        }

        ReviewSheet.WHEN -> WhenSheet(shown, card, close) {
            change(it); close()
        }

        ReviewSheet.AUTHORITY -> AuthoritySheet(card, close) {
            change(it); close()
        }

        ReviewSheet.WHERE -> WhereSheet(shown, card, close) {
            change(it); close()
        }

        null -> Unit
    }
}

/** A row of the review: what it is, what the card says, and, when it can be changed, the sheet it
 *  opens. The list draws the dividers, so [last] changes nothing here. */
@Composable
private fun PlaceRow(title: String, value: String, icon: ChiefIcon, last: Boolean, onEdit: (() -> Unit)?, editable: Boolean) {
    ManageRow(
        title,
        value,
        leading = { Lead(icon) },
        trailing = if (editable && onEdit != null) ({ ChiefText("›", ChiefType.small) }) else null,
        onClick = if (editable) onEdit else null,
    )
}
