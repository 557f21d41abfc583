package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.DeliveryItem
import ai.selrira.chief.client.places.DeliveryView
import ai.selrira.chief.client.places.SessionDirectorySession
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.delivery
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The agents settings page: how agents ask each other, where they appear, and message delivery. */
@Composable
fun AgentsSettingsPage(model: AgentsModel, api: ChiefApi, links: AgentsLinks) {
    var session by remember { mutableStateOf<SessionDirectorySession?>(null) }
    Box(Modifier.fillMaxSize()) {
        AgentsSubPage(
            "Agent settings",
            "How your agents consult each other and where they appear.",
            back = model::pop,
        ) {
            AgentsGroupLabel("1 \u00b7 Agents asking each other")
            AgentsAsking(api)
            AgentsGroupLabel("2 \u00b7 Where your agents appear")
            RunInMyApps(api, links.chat)
            AgentsGroupLabel("Message delivery")
            DeliverySection(api) { session = it }
        }
        // A picked session opens over the settings page.
        val current = session
        // Read through a local so the smart cast to non-null holds.
        if (current != null) {
            SessionPagePlace(api, current, links.openSession) { session = null }
        }
    }
}

/** Lists what waits for delivery to a session; [onSession] opens the session a message is bound for. */
@Composable
fun DeliverySection(api: ChiefApi, onSession: (SessionDirectorySession) -> Unit) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val openPlace = LocalOpenPlace.current
    // Keyed on api, so a new api starts over from the checking state.
    var view by remember(api) { mutableStateOf<DeliveryView?>(null) }
    var failed by remember(api) { mutableStateOf(false) }
    var read by remember(api) { mutableStateOf(false) }
    // The message being dropped, and a note on how the last drop went.
    var drop by remember(api) { mutableStateOf<String?>(null) }
    var otherText by remember(api) { mutableStateOf<String?>(null) }
    // Not keyed on api, so this outlives a change of api. getOrPut hands back the same session
    // object each time a key is opened.
    val sessions = remember { mutableMapOf<String, SessionDirectorySession>() }

    suspend fun load() {
        val onFail = {
            failed = true
            read = true
        }
        // Captured so the isActive checks below look at the coroutine running this load, whether
        // that is the effect or a drop's launch.
        val context = coroutineContext
        try {
            try {
                val got = placeAttempt { api.agentsPlace.delivery() }
                when (got) {
                    is PlaceRead.Got -> {
                        view = got.got
                        failed = false
                    }

                    is PlaceRead.Failed -> {
                        failed = true
                    }
                }
                // Set after both Got and Failed. On Failed the previous view is kept, so earlier
                // items can still show.
                read = true
            } catch (e: Throwable) {
                // A failure the boundary reports marks the read failed while the effect is still active.
                if (Boundary.fails(e)) {
                    try {
                        // Any failure from onFail that the boundary contains is swallowed, so the
                        // original exception is the one rethrown.
                        if (context.isActive) onFail()
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw e
            }
        } catch (e: CancellationException) {
            // A CancellationException while this coroutine is still active did not come from
            // cancelling it, so the read is marked failed; a real cancellation leaves the state
            // alone and only rethrows.
            if (context.isActive) {
                try {
                    onFail()
                } catch (inner: Throwable) {
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            throw e
        }
    }

    // Restarts the load when api changes and cancels any load still running for the old one.
    LaunchedEffect(api) {
        load()
    }
    AgentsCard {
        val list = view?.items.orEmpty()
        // Shown only before the first read completes. Reloads after a drop keep read true, so the
        // list stays up.
        if (!read) {
            ChiefText("Checking on your messages...", ChiefType.small, colors.textSecondary)
        } else if (list.isEmpty()) {
            if (failed) {
                ChiefText(
                    "Chief could not read your messages just now, so there may be nothing below even though something is waiting.",
                    ChiefType.small,
                    colors.textSecondary,
                )
            } else {
                ChiefText("All messages sent through.", ChiefType.small, colors.textSecondary)
            }
        } else {
            list.forEach { item ->
                DeliveryRow(
                    item = item,
                    open = {
                        item.sessionKey?.let { key ->
                            onSession(
                                sessions.getOrPut(key) {
                                    // A delivery item carries only the session key, so every other
                                    // field is left empty.
                                    SessionDirectorySession(
                                        sessionKey = key,
                                        startedAt = null,
                                        searchedText = null,
                                        matchReason = "",
                                        matchDate = null,
                                        serviceId = null,
                                    )
                                }
                            )
                        }
                    },
                    onDrop = {
                        item.messageId?.let { id ->
                            drop = id
                            // This launch outlives the confirm dialog and the row, and its load
                            // uses this coroutine's context.
                            scope.launch {
                                val dropped = placeAttempt { api.agentsPlace.dropDelivery(id) }
                                otherText = if (dropped is PlaceRead.Failed) {
                                    "Chief could not drop that message just now."
                                } else {
                                    null
                                }
                                // Cleared and reloaded whether or not the drop worked. Any result
                                // other than Failed clears the note.
                                drop = null
                                load()
                            }
                        }
                    },
                )
            }
            if (drop != null) {
                ChiefText("Dropping the message...", ChiefType.small, colors.textSecondary)
            }
            otherText?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
        }
    }
}

/** One waiting message; dropping it asks first, and [onDrop] runs once the drop is confirmed. */
@Composable
fun DeliveryRow(item: DeliveryItem, open: () -> Unit, onDrop: () -> Unit) {
    val c = Chief.colors
    var dropping by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        ChiefText(
            item.words +
                if (item.open > 1) " ${item.open} messages wait there in all." else "",
            ChiefType.small,
            c.textSecondary,
        )
        AgentsFlowRow {
            if (item.sessionKey != null) {
                ChiefButton(open, ButtonKind.SECONDARY, true) {
                    ChiefText("Open messages session", ChiefType.small, Chief.colors.textSecondary)
                }
            }
            // Offered only with a message id, because the drop call needs one.
            if (item.canDrop && item.messageId != null) {
                ChiefButton({ dropping = true }, ButtonKind.SECONDARY, true) {
                    ChiefText("Drop this from delivery", ChiefType.small, Chief.colors.textSecondary)
                }
            }
        }
    }
    // Drawn outside the Column so the dialog is not laid out inside the row.
    if (dropping) {
        AgentsConfirm(
            title = "Drop this message?",
            words = "Chief will stop it if it has not reached the session. Input already authorized may still arrive.",
            action = "Drop the message",
            dismiss = { dropping = false },
            confirm = onDrop,
        )
    }
}
