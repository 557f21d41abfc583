package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.ChiefApi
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
    var showHistory by remember(api) { mutableStateOf(false) }
    LaunchedEffect(api) { model.load(api, counts) }
    // Reloads on every resume too, since holds can change while the screen is away.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { scope.launch { model.load(api, counts) } }
    val open: (String) -> Unit = { where ->
        scope.launch {
            // The link goes to openLink only when openSession returns null, since openUri's Unit
            // result is never null.
            model.openSession(api, where)?.let { uriHandler.openUri(it) } ?: openLink(where)
        }
    }
    val act: (String, String, Boolean) -> Unit = { id, decision, always ->
        scope.launch { model.decide(api, counts, id, decision, always)?.let(open) }
    }

    // An open draft queue or command review takes over the whole place until it is closed.
    model.queue?.let { queue ->
        val closeQueue: () -> Unit = {
            model.closeQueue()
            scope.launch { model.load(api, counts) }
        }
        BackHandler(onBack = closeQueue)
        DraftReviewPage(api, chat, queue, onClose = closeQueue)
        return
    }

    // Checked after the queue, so an open queue wins when both are set.
    model.reviewing?.let { review ->
        BackHandler { model.closeReview() }
        CommandReviewPage(model, api, counts, review, onClose = { model.closeReview() })
        // Returning here takes the list and its hold-timer effect out of composition, which
        // cancels any pending reload.
        return
    }
    val held = model.waiting
    if (showHistory) {
        ApprovalHistorySheet(api, { showHistory = false }) { path ->
            showHistory = false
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
            HeldActions(model, api, counts, held, showHistory, { showHistory = it }, act, open)
            OfferBoardCard(model.offers)

            // A null list means not loaded yet; a count of zero means nothing is held.
            if (held == null) LoadingCard("Loading what's held")
            else if (held.count == 0) EmptyCard(WaitingWords.emptyTitle, WaitingWords.emptyBody)
            else {
            AllowedPanelIfAny(held.allowed)
            held.groups.forEachIndexed { index, group ->
                if (index > 0) Divider(modifier = Modifier.padding(horizontal = 4.dp))
                HeldGroup(group.label, group.items, act) {
                    scope.launch { model.rememberHeld(api, it, counts) }
                }
            }
            }
        }
    }
}
