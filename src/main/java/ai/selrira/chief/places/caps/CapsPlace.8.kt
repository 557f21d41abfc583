package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.DirectoryGuest
import ai.selrira.chief.client.places.ListedRun
import ai.selrira.chief.client.places.RunStatus
import ai.selrira.chief.places.manage.ManageWords
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.PageRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import java.time.Instant

/**
 * Caps still being built, each showing its stage, whether it waits on you and how
 * long ago it started. Nothing is drawn when there are no runs.
 */
@Composable
fun InProgressGroup(title: String, runs: List<ListedRun>, goBack: (ListedRun) -> Unit, free: Boolean, discard: (ListedRun) -> Unit) {
    if (runs.isEmpty()) return
    ManageSection(title, runs.size) {
        ManageList(runs) { run ->
            InProgressRow(run, free, { discard(run) }, { goBack(run) })
        }
    }
}

/**
 * canAct gates only Discard. Open or Continue, and tapping the row, always call goBack.
 */
@Composable
fun InProgressRow(
    run: ListedRun,
    canAct: Boolean,
    discard: () -> Unit,
    goBack: () -> Unit,
) {
    val stands = BuilderWords.stands(run.status)
    // Only whether changing is set matters here; its value never reaches the text.
    val changing = if (run.changing != null) "changing a cap" else null
    val fromTemplate = if (run.template) "from a template" else null
    // Only the non-null parts are joined with " · ". A plain run gives "<stage> · <time ago>", and
    // a template run that is changing a cap gives "<stage> · changing a cap · from a template ·
    // <time ago>".
    val detail = listOfNotNull(stands, changing, fromTemplate, CapsTime.ago(run.startedAt, Instant.now())).joinToString(" · ")
    val state = if (run.waitsOnYou) ChiefStatus.WAITING_ON_YOU else ChiefStatus.WORKING
    // Only RUNNING gets the work icon; every other status shows the pen.
    val icon = if (run.status == RunStatus.RUNNING) ChiefIcon.WORK else ChiefIcon.PEN

    PageRow(
        title = run.request,
        subtitle = detail,
        status = state,
        leading = {
            Glyph(icon, size = 32.dp)
        },
        menu = listOf(
            MenuAction(if (run.waitsOnYou) "Continue" else "Open", perform = goBack),
            MenuAction("Discard", danger = true, enabled = canAct, perform = discard),
        ),
        onClick = goBack,
    )
}

/**
 * A titled list of caps, each followed by its guests; [openGuest] opens a guest's
 * space. Nothing is drawn when there are no items.
 */
@Composable
fun CapGroup(title: String, items: List<CapItem>, model: CapsModel, openGuest: (String) -> Unit = {}) {
    if (items.isEmpty()) return
    ManageSection(title, items.size) {
        // Rows are keyed by cap id, so each cap keeps its own row state when the list reorders.
        ManageList(items, itemKey = { it.id }) { item ->
            CapWithGuests(item, model, openGuest)
        }
    }
}

@Composable
fun CapWithGuests(item: CapItem, model: CapsModel, openGuest: (String) -> Unit) {
    CapRow(item, model)
    // Guest rows follow their cap inside the same list item, and each one opens that guest's space
    // id.
    for (guest in model.guests(item)) {
        CapGuestRow(guest) { openGuest(guest.spaceId) }
    }
}

/** Reads a guest row as its name, its detail and whether it has anything unread. */
internal fun guestSemantics(guest: DirectoryGuest, detail: String, semantics: SemanticsPropertyReceiver) {
    // "Unread" is added only when the count is above zero. A guest with none reads "<name>, guest,
    // <detail>".
    semantics.contentDescription = listOfNotNull(
        "${guest.name}, guest",
        detail,
        if (guest.unread > 0) "Unread" else null,
    ).joinToString(", ")
}

/** Whether the ended section is expanded; it starts collapsed. */
internal fun newInactiveState(): MutableState<Boolean> = mutableStateOf(false)

/** Opens or shuts the ended section. */
internal fun toggleInactive(state: MutableState<Boolean>) {
    state.value = !state.value
}

/** The ended section's voice: how many are inside and whether it opens. */
internal fun inactiveSemantics(list: List<CapItem>, state: MutableState<Boolean>, semantics: SemanticsPropertyReceiver) {
    // The last word names what a tap will do, not the current state. Three ended caps while
    // collapsed read "Ended, 3, Expand".
    semantics.contentDescription = "Ended, ${list.size}, " +
        if (state.value) "Collapse" else "Expand"
}

/** Keys an ended cap's row by its id. */
internal fun inactiveKey(item: CapItem): Any = item.id

/** The section listing the model's public caps. */
@Composable
internal fun PublicGroup(model: CapsModel) {
    // Unlike the other groups, this section is drawn even when there are no public caps.
    val publicCaps = model.publicCaps
    ManageSection("Public", publicCaps.size) {
        ManageList(publicCaps) { address ->
            PublicCapGroupItem(address, model)
        }
    }
}

/** Shares the cap through the model. */
internal infix fun CapsModel.shareCap(item: CapItem) = share(item)

/** Hands the cap's id to the model's picker. */
internal infix fun CapsModel.openCap(item: CapItem) = choose(item.id)

/** Opens the about page for the cap's title. */
internal fun openAboutCap(open: (String) -> Unit, item: CapItem) = open(ManageWords.aboutCap(item.title))
