package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.LifecycleEventEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceCounts
import ai.selrira.chief.shell.PlacePage
import ai.selrira.chief.theme.ManageColumn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun WaitingPlace(model: WaitingModel, api: ChiefApi, counts: PlaceCounts, chat: ChatModel, openLink: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Keyed on api, so switching api closes the history sheet.
    val showHistory = remember(api) { mutableStateOf(false) }
    LaunchedEffect(api) { model.load(api, counts) }
    // Reloads on every resume too, since holds can change while the screen is away.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { scope.launch { model.load(api, counts) } }
    // A server page opens in the browser; a path the app knows opens in the app.
    val open: (String) -> Unit = { where -> openWhere(scope, api, openLink, uriHandler, model, where) }
    val act: (String, WaitingAction, String?) -> Unit = { id, action, text ->
        onWaitingAction(open, model, api, counts, scope, id, action, text)
    }

    // An open draft queue or command review takes over the whole place until it is closed.
    model.queue?.let { queue ->
        val closeQueue: () -> Unit = { leaveQueue(model, scope, api, counts) }
        BackHandler(onBack = closeQueue)
        DraftReviewPage(api, chat, queue, onBack = closeQueue)
        return
    }

    // Checked after the queue, so an open queue wins when both are set.
    model.reviewing?.let { review ->
        BackHandler { clearReviewing(model) }
        CommandReviewPage(model, api, counts, review, back = { clearReviewingAgain(model) })
        // Returning here takes the list and its hold-timer effect out of composition, which
        // cancels any pending reload.
        return
    }
    val held = model.waiting
    if (showHistory.value) {
        ApprovalHistorySheet(api, { showHistory.value = false }) { path ->
            showHistory.value = false
            open(path)
        }
    }
    // The earliest hold across every group's items.
    val earliestHold = held?.groups?.flatMap { it.items }?.mapNotNull { it.heldUntil }?.minOrNull()
    // Reload once the earliest hold has lapsed, with a 600 ms margin.
    LaunchedEffect(earliestHold) {
        earliestHold?.let {
            // A hold 5,000 ms away waits 5,600 ms; a hold already past waits only the 600 ms
            // margin.
            delay((it.toEpochMilli() - System.currentTimeMillis()).coerceAtLeast(0L) + 600L)
            model.load(api, counts)
        }
    }
    PlacePage(
        place = Place.WAITING,
        subtitle = WaitingWords.subtitle(held?.count ?: 0),
    ) {
        ManageColumn {
            WaitingPlaceContent(model, scope, api, counts, held, showHistory, act, open)
        }
    }
}
