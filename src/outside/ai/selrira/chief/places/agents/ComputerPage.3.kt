/*
 * Shows one computer, picked by its device id, and keeps its view, works, agent detail, keys,
 * error and loaded flag as remembered state. A local suspend read fills that state in order: the
 * computer with its works, then the agent detail, then keys. It runs whenever deviceId changes and
 * again after each job given to act. Once a computer view exists, handlers are built that open a
 * sheet, move to another place or run a model call through act.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.client.places.WorkView
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.computer
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.shell.Place
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

@Composable
fun ComputerPage(model: AgentsModel, api: ChiefApi, deviceId: String, go: (Place) -> Unit) {
    val deviceIdMeaning = remember { { "a computer by its device id" } }
    val backMeaning = remember { { "the page it goes back to, named" } }
    // Stays null until a read succeeds, and the handler block below is only built once it is set.
    var computer by remember { mutableStateOf<ComputerView?>(null) }
    var works by remember { mutableStateOf<List<WorkView>>(listOf()) }
    var error by remember { mutableStateOf<ChiefError?>(null) }
    var detail by remember { mutableStateOf<AgentDetail?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var keys by remember { mutableStateOf<List<String>>(listOf()) }
    var work by remember { mutableStateOf<WorkView?>(null) }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    suspend fun read() {
        // What the page shows when a read breaks: the generic error, and the page counts as loaded.
        val fallen = {
            error = ChiefError.wentWrong()
            loaded = true
        }
        // Captured so the catch blocks can check whether this read is still active before writing
        // fallback state.
        val context = coroutineContext
        // When Boundary.fails accepts the failure, the fallback runs only if the read is still
        // active, and errors from the fallback that Boundary.contains accepts are swallowed. If
        // the rethrown failure is a cancellation while the context is still active, the fallback
        // is applied as well before the cancellation goes on up.
        val computerRead = try {
            placeAttempt { api.agentsPlace.computer(deviceId) }
        } catch (e: Throwable) {
            // A failure the boundary owns falls back to the error view while the read is still wanted; the failure itself is rethrown.
            try {
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive) fallen()
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw e
            } catch (c: CancellationException) {
                if (context.isActive) {
                    try {
                        fallen()
                    } catch (inner: Throwable) {
                        if (!Boundary.contains(inner)) throw inner
                    }
                }
                throw c
            }
        }
        // Got replaces computer and works and clears the error. Failed only sets the error, so a
        // failed reread leaves the last computer and works on screen.
        when (computerRead) {
            is PlaceRead.Got -> {
                computer = computerRead.got.first
                works = computerRead.got.second
                error = null
            }
            is PlaceRead.Failed -> error = computerRead.error
        }
        // The agent detail is only asked for when the computer names its agent by a real id.
        val agentId = computer?.agentId?.takeIf { AgentsPlaceApi.isUuid(it) }
        if (agentId != null) {
            val agentContext = coroutineContext
            val agentRead = try {
                placeAttempt { api.agentsPlace.agent(agentId) }
            } catch (e: Throwable) {
                try {
                    if (Boundary.fails(e)) {
                        try {
                            if (agentContext.isActive) fallen()
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw e
                } catch (c: CancellationException) {
                    if (agentContext.isActive) {
                        try {
                            fallen()
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw c
                }
            }
            // A failed agent read sets no error and keeps any earlier detail.
            if (agentRead is PlaceRead.Got) detail = agentRead.got
        }
        // Set before keys are read, so the page does not wait on keys. A failed keys read keeps
        // the previous list.
        loaded = true
        val keysRead = placeAttempt { api.agentsPlace.keys() }
        if (keysRead is PlaceRead.Got) keys = keysRead.got
    }

    // Keyed on deviceId, so a new id cancels a running read and starts a fresh one.
    LaunchedEffect(deviceId) { read() }

    // Runs one job against the computer, then reads the page again.
    val act: (suspend () -> Unit) -> Unit = remember(deviceId) {
        { job ->
            scope.launch {
                // The reread starts only after the job returns. If the job throws, the launch ends
                // without reading again.
                job()
                read()
            }
        }
    }

    // sending is true while model.send runs, and no reread follows the send.
    val send: (String, suspend (String) -> Unit) -> Unit = remember(deviceId) {
        { words, call ->
            scope.launch {
                sending = true
                model.send(api, deviceId, words, call)
                sending = false
            }
        }
    }

    var sheet by remember { mutableStateOf(ComputerSheet.NONE) }

    // Copied into a local val so the delegated state can be smart-cast to non-null.
    val view = computer
    if (view != null) {
        // Keyed on view, so each handler works on the current view and is rebuilt when a read
        // brings a new one.
        val restart = remember(view) { { act { model.restart(api, deviceId, view) } } }
        // The sheet setters only write state, so they need no key.
        val pause = remember { { sheet = ComputerSheet.PAUSE } }
        val rename = remember { { sheet = ComputerSheet.RENAME } }
        val renameChief = remember { { sheet = ComputerSheet.RENAME_CHIEF } }
        val sessions = remember(view) {
            {
                // Set on the model before navigating, so the sessions place has the machine to
                // read.
                model.sessionsMachine = view.sessionsMachine
                go(Place.SESSIONS)
            }
        }
        val forget = remember(view) { { act { model.forget(api, deviceId, view) } } }
        val remove = remember(view) {
            {
                // Unlike the act handlers, this does not read again, because the page is popped
                // right after.
                holdRemoveComputer(view, model, api)
                model.pop()
            }
        }
        // Reads again without running any job first.
        val retry = remember(deviceId) { { scope.launch { read() }; Unit } }
        val wake = remember(view) { { act { model.wake(api, deviceId, view) } } }
        val openWork = remember { { sheet = ComputerSheet.WORK } }
        // until may be null and is handed to model.pause unchanged.
        val pauseFor = remember(view) { { until: Long? -> act { model.pause(api, deviceId, view, until) } } }
        val closeSheet = remember { { sheet = ComputerSheet.NONE } }
    }
}
