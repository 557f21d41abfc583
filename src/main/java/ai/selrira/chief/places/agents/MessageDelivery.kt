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
import androidx.compose.runtime.MutableState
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
    // Keyed on api, so a new api starts over from the reading state.
    val view = remember(api) { mutableStateOf<DeliveryView?>(null) }
    val failed = remember(api) { mutableStateOf(false) }
    val read = remember(api) { mutableStateOf(false) }
    // What the last drop said, and the page it points to when it failed.
    val said = remember(api) { mutableStateOf<String?>(null) }
    val saidLink = remember(api) { mutableStateOf<String?>(null) }
    // One idempotency key per message, so a repeated drop of the same message is the same request.
    val keys = remember { mutableMapOf<String, String>() }

    // Restarts the load when api changes and cancels any load still running for the old one.
    LaunchedEffect(api) {
        loadDeliverySection(failed, read, api, view)
    }
    AgentsCard {
        DeliverySectionContent(colors, scope, failed, read, api, view, said, saidLink, onSession, openPlace, keys)
    }
}

/**
 * Read what waits for delivery into [view]. [read] turns true after both a read and a failure; on
 * a failure the previous view is kept, so earlier items can still show.
 */
internal suspend fun loadDeliverySection(
    failed: MutableState<Boolean>,
    read: MutableState<Boolean>,
    api: ChiefApi,
    view: MutableState<DeliveryView?>,
) {
    val onFail = {
        failed.value = true
        read.value = true
    }
    // Captured so the isActive checks below look at the coroutine running this load, whether
    // that is the effect or a drop's launch.
    val context = coroutineContext
    try {
        try {
            when (val got = placeAttempt { api.agentsPlace.delivery() }) {
                is PlaceRead.Got -> {
                    view.value = got.got
                    failed.value = false
                }
                is PlaceRead.Failed -> failed.value = true
            }
            read.value = true
        } catch (e: Throwable) {
            // A failure the boundary reports marks the read failed while the effect is still active.
            if (Boundary.fails(e)) {
                try {
                    if (context.isActive) onFail()
                } catch (inner: Throwable) {
                    if (!Boundary.contains(inner)) throw inner
                }
            }
            throw e
        }
    } catch (e: CancellationException) {
        // A CancellationException while this coroutine is still active did not come from
        // cancelling it, so the read is marked failed; a real cancellation only rethrows.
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
