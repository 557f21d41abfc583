/*
 * Reads the messages waiting for delivery to sessions and lists them, with a way to open each
 * message's session or drop the message. DeliverySection's local load function fetches through
 * placeAttempt and sets view, failed and read. A LaunchedEffect keyed on api runs it, and it runs
 * again after each drop. The read flag separates "not checked yet" from "checked, nothing
 * waiting", and failed changes the wording of the empty list. A drop records the message id, calls
 * dropDelivery, notes any failure, clears the id and reloads.
 */
package ai.selrira.chief.places.agents

// Left out of the build: MessageDelivery.kt's inline DeliverySection as the first commit wrote it (with the
// file's imports). The build keeps its decompiled twin (DeliverySection drawing DeliverySectionContent, with
// loadDeliverySection), which does the same read, list and drop; this body is a repeat of it.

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

/** Lists what waits for delivery to a session; [onSession] opens the session a message is bound for. */
@Composable
fun DeliverySection(api: ChiefApi, onSession: (SessionDirectorySession) -> Unit) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val openPlace = LocalOpenPlace.current
    // These states are keyed on api, so a new api starts unread, with no view and no failure.
    var view by remember(api) { mutableStateOf<DeliveryView?>(null) }
    var failed by remember(api) { mutableStateOf(false) }
    var read by remember(api) { mutableStateOf(false) }
    // The message being dropped, and a note on how the last drop went.
    var drop by remember(api) { mutableStateOf<String?>(null) }
    var otherText by remember(api) { mutableStateOf<String?>(null) }
    // Not keyed on api. It caches one SessionDirectorySession per session key, so repeat opens
    // pass the same object.
    val sessions = remember { mutableMapOf<String, SessionDirectorySession>() }

    suspend fun load() {
        // Failing also sets read, so the pane leaves its checking text instead of showing it
        // forever.
        val onFail = {
            failed = true
            read = true
        }
        // Captured before the calls so the catch blocks can check whether this coroutine is still
        // active.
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
                // Set after either outcome, so a Failed read shows the failure wording rather than
                // the checking text.
                read = true
            } catch (e: Throwable) {
                // A failure the boundary reports marks the read failed while the effect is still active.
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive) onFail()
                    } catch (inner: Throwable) {
                        // An exception from onFail is swallowed only when Boundary.contains
                        // accepts it; otherwise it propagates in place of the original one.
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                // After the bookkeeping the original exception is rethrown, so the effect still
                // ends with it.
                throw e
            }
        } catch (e: CancellationException) {
            // If this coroutine's own job was cancelled, isActive is false and the exception
            // passes straight through. A CancellationException caught while still active is
            // treated as a failed read.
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

    LaunchedEffect(api) {
        load()
    }
    AgentsCard {
        val list = view?.items.orEmpty()
        // Nothing from view is shown until the first read finishes.
        if (!read) {
            ChiefText("Checking on your messages...", ChiefType.small, colors.textSecondary)
        } else if (list.isEmpty()) {
            // A failed first read with no items warns that the empty list may be wrong. A failed
            // reload keeps showing the old items, because view is left unchanged.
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
            // A message without a session key cannot be opened, and one without a message id
            // cannot be dropped; taps on those do nothing.
            list.forEach { item ->
                DeliveryRow(
                    item = item,
                    open = {
                        item.sessionKey?.let { key ->
                            onSession(
                                sessions.getOrPut(key) {
                                    // A bare session built from the key alone, with no search or
                                    // match data.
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
                            // The reload runs whether or not the drop failed, so the list follows
                            // the server either way.
                            scope.launch {
                                val dropped = placeAttempt { api.agentsPlace.dropDelivery(id) }
                                // A success clears any earlier drop note.
                                otherText = if (dropped is PlaceRead.Failed) {
                                    "Chief could not drop that message just now."
                                } else {
                                    null
                                }
                                drop = null
                                load()
                            }
                        }
                    },
                )
            }
            // drop holds a single id, so a second drop started before the first ends overwrites
            // it. Whichever drop finishes first clears the note.
            if (drop != null) {
                ChiefText("Dropping the message...", ChiefType.small, colors.textSecondary)
            }
            otherText?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
        }
    }
}
