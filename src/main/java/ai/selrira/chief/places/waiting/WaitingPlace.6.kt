package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ApprovalHistoryEntry
import ai.selrira.chief.client.places.HandoffTarget
import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.client.places.WaitingItem
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.shell.PlaceCounts
import ai.selrira.chief.theme.AllowedLine
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.HeldAllows
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.text.Regex

// Members declared elsewhere in this file and used here:
//   fun setSheetOpen(state: MutableState<Boolean>, open: Boolean)
//   fun openHeldAction(item: WaitingItem, action: WaitingAction?, act: (WaitingItem, WaitingAction, String?) -> Unit)


@Composable
fun WaitingOrgTag(name: String) {
    // An empty name fails the precondition rather than drawing an empty tag.
    pre(name.isNotEmpty()) { "an org tag needs a name" }
    val colors = Chief.colors
    ChiefText(
        text = name,
        style = ChiefType.small.at(12.5f),
        color = colors.textSecondary,
        modifier = Modifier
            .widthIn(max = 160.dp)
            .background(colors.subtle, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 1.dp),
        maxLines = 1,
    )
}

/**
 * The URL of an approval-history site path: null when the path is
 * refused, otherwise a browser hand-off link, falling back to the plain
 * path on the server's origin when no hand-off URL comes back.
 */
suspend fun approvalPageUrl(path: String, api: ChiefApi): String? = when {
    // A refused path returns before any hand-off request is made.
    !ApprovalHistoryEntry.sitePath(path) -> null
    else -> {
        val ticket = when (val handoff = placeAttempt { api.account.handoff(HandoffTarget.BROWSER, path) }) {
            is PlaceRead.Got -> handoff.got
            else -> null
        }
        // The fallback covers both a failed attempt and a ticket whose URL is null.
        ticket?.url ?: (api.server.origin + path)
    }
}

/**
 * The URL of a managed-review page: null unless the path matches
 * [managedReviewPath], otherwise a browser hand-off link, falling back to
 * the plain path on the server's origin when no hand-off URL comes back.
 */
suspend fun managedReviewUrl(path: String, api: ChiefApi): String? = when {
    // Anchored at both ends: the request part is accepted only together with its
    // `#protocol-requests` fragment, and each id is exactly 36 hex digits or hyphens.
    !managedReviewPath.matches(path) -> null
    else -> {
        val ticket = when (val handoff = placeAttempt { api.account.handoff(HandoffTarget.BROWSER, path) }) {
            is PlaceRead.Got -> handoff.got
            else -> null
        }
        // The hand-off falls back to the plain path on a failed attempt as well as on a ticket
        // without a URL; a matched path always starts with "/", so it joins the origin directly.
        ticket?.url ?: (api.server.origin + path)
    }
}

private fun refreshOnCounts(scope: CoroutineScope, model: WaitingModel, api: ChiefApi, counts: PlaceCounts) {
    scope.launch { refreshWaitingCounts(model, api, counts) }
}

internal fun openWhere(scope: CoroutineScope, api: ChiefApi, openBiller: (String) -> Unit, uri: UriHandler, model: WaitingModel, where: String) {
    scope.launch { openWaitingWhere(where, api, openBiller, uri, model) }
}

// An action with an `open` target just opens it; an undo already running
// for this item is ignored; an undo with a tool is undone by the model;
// anything else is sent in the background.
internal fun onWaitingAction(
    openBiller: (String) -> Unit,
    model: WaitingModel,
    api: ChiefApi,
    counts: PlaceCounts,
    scope: CoroutineScope,
    held: String,
    action: WaitingAction,
    answer: String?,
) {
    val open = action.open
    when {
        open != null -> openBiller(open)
        // This check must stay ahead of the tool branch, or a second undo tap during a running
        // undo would start another one.
        action.id == "undo" && HeldAllows.isUndoing(held) -> Unit
        action.id == "undo" && action.tool != null -> model.undo(api, counts, held, action)
        else -> scope.launch { actWaiting(model, api, counts, held, action, answer) }
    }
}

internal fun leaveQueue(model: WaitingModel, scope: CoroutineScope, api: ChiefApi, counts: PlaceCounts) {
    // The queue is cleared at once, before the background leave finishes, so the screen drops it
    // without waiting on the server.
    model.queue = null
    scope.launch { leaveWaitingQueue(model, api, counts) }
}

internal fun clearReviewing(model: WaitingModel) { model.reviewing = null }

internal fun clearReviewingAgain(model: WaitingModel) { model.reviewing = null }

private fun closeSheet(sheetOpen: MutableState<Boolean>) = setSheetOpen(sheetOpen, false)

private fun closeSheetAndOpen(openBiller: (String) -> Unit, sheetOpen: MutableState<Boolean>, where: String) {
    // The sheet closes before the destination opens.
    setSheetOpen(sheetOpen, false)
    openBiller(where)
}

/**
 * A held item's line: an `AllowedLine` whose action goes to the item's
 * armed undo (an `undo` action that carries a tool), if it has one.
 */
@Composable
fun HeldLine(item: WaitingItem, now: Instant, act: (WaitingItem, WaitingAction, String?) -> Unit) {
    // Only the first armed undo counts; without one, `primary` is null.
    val primary = item.actions.firstOrNull { it.id == "undo" && it.tool != null }
    AllowedLine(
        now.toEpochMilli(),
        remember(item, primary, act) { { openHeldAction(item, primary, act) } },
    )
}

private fun setSheetOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/** A held line's action: the item's armed undo, when it has one. */
private fun openHeldAction(item: WaitingItem, action: WaitingAction?, act: (WaitingItem, WaitingAction, String?) -> Unit) {
    action?.let { act(item, it, null) }
}
