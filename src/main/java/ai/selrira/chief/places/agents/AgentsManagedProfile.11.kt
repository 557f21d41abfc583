package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentAccessReview
import ai.selrira.chief.client.places.AgentAccessWrite
import ai.selrira.chief.client.places.AgentMemoryHead
import ai.selrira.chief.client.places.AgentReadingChange
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.ComputerAccessChange

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller returns at once; the legacy save finishes later in the coroutine.
 */
internal fun computerAccessSaveLambda(
    scope: CoroutineScope,
    model: AgentPageModel,
    api: ChiefApi,
    summary: AgentSummary,
    model1: AgentsModel,
    function: (String) -> Unit,
    wanted: ComputerAccessChange,
    ): Unit {
         scope.launch {
                        computerAccessPaneLegacySave(model, api, summary, model1, wanted, function)
                        }
}

internal fun computerAccessPaneSubmit(
    scope: CoroutineScope,
    page: AgentPageModel,
    timing: AgentAccessTiming,
    api: ChiefApi,
    done: () -> Unit,
    model: AgentsModel,
    agent: AgentSummary,
    reloadState: MutableState<Int>,
    write: AgentAccessWrite,
    ): Unit {
                            // This is a var because a retry of a pending save swaps in a copy with
                            // a new journey id. Every later timing note and the save itself use
                            // that copy.
                            var current = write
                            // The clock is read before launching, so each recorded phase includes
                            // the time spent waiting for the coroutine to start.
                            val started = SystemClock.elapsedRealtime()
                            scope.launch {
                                // A second submit while a save is still in flight is dropped, so
                                // one write goes out at a time. The check runs inside the
                                // coroutine, not at the tap.
                                if (page.savingComputerAccess) return@launch
                                // A save that is still pending gets a fresh journey id for this attempt.
                                val pending = page.pendingComputerAccess != null
                                if (pending) current = current.forJourney(UUID.randomUUID().toString())
                                timing.note(current.journeyId, "save", "intent", started)
                                // The intent handling runs in its own coroutine, so it does not
                                // delay the save that follows.
                                scope.launch {
                                    computerAccessSubmitFeedback(page, timing, current, started)
                                }
                                // done(), the receipt, the refresh and the reload run only when
                                // the save reports success. A failure only records a terminal
                                // phase and may bump the reload counter.
                                if (page.saveComputerAccess(api, current)) {
                                    timing.note(current.journeyId, "save", "receipt", started)
                                    done()
                                    // These three coroutines are launched side by side and none
                                    // waits for another, so their completion order is not fixed.
                                    scope.launch {
                                        // `pending` was read before the save, so the receipt knows
                                        // whether this attempt retried an earlier unresolved save.
                                        computerAccessSubmitDone(pending, timing, current, started)
                                    }
                                    scope.launch {
                                        computerAccessSubmitLoad(model, api)
                                    }
                                    scope.launch {
                                        computerAccessSubmitReload(page, api, agent)
                                    }
                                } else {
                                    val failure = page.computerAccessFailure
                                    // The order of checks matters. A conflict reason wins over a
                                    // timeout. If neither applies and a pending save is still
                                    // recorded, the outcome is "unknown" rather than "refused". A
                                    // null failure falls through to the pending check.
                                    val terminal = if (failure?.reason in setOf("review_changed", "mutation_conflict")) "conflict"
                                    else if (failure?.transport == ChiefError.Transport.TIMED_OUT) "timeout"
                                    else if (page.pendingComputerAccess != null) "unknown"
                                    else "refused"
                                    // The terminal phase is recorded under the journey id actually
                                    // used, which is the fresh one on a retry.
                                    timing.note(current.journeyId, "save", "terminal", started, terminal)
                                    // On a conflict the review is reloaded.
                                    if (terminal == "conflict") reloadState.bumpComputerAccessReloadFirst()
                                }
                            }
                        }

/**
 * Adds one to the reload counter. This does the same as bumpComputerAccessReloadSecond.
 */
internal fun MutableState<Int>.bumpComputerAccessReloadFirst(): Unit {
    this.value = value + 1
}

internal fun computerAccessWriteLambda(
    write: AgentAccessWrite,
    scope: CoroutineScope,
    model: AgentPageModel,
    timing: AgentAccessTiming,
    api: ChiefApi,
    function: () -> Unit,
    model1: AgentsModel,
    summary: AgentSummary,
    state: MutableState<Int>,
    ): Unit {
                        computerAccessPaneSubmit(scope, model, timing, api, function, model1, summary, state, write)
                    }

internal fun MutableState<Int>.bumpComputerAccessReloadSecond(): Unit {
    this.value = value + 1
}

/**
 * Only forwards to review, with the same phase and start time.
 */
internal fun AgentAccessTiming.recordComputerAccessPhase(phase: String, started: Long): Unit {
    this.review(phase, started)
}

internal fun computerAccessReviewLambda(
    review: AgentAccessReview?,
    status: AccessSaveStatus,
    timing: AgentAccessTiming,
    scope: CoroutineScope,
    model: AgentPageModel,
    api: ChiefApi,
    function: () -> Unit,
    model1: AgentsModel,
    summary: AgentSummary,
    state: MutableState<Int>,
    change1: ComputerAccessChange,
    ): Unit {
                                // Nothing happens without a review or while the status is not
                                // ready. timing.beginSave() is only called when a submit really
                                // goes ahead.
                                if (review != null && status.ready) {
                                    computerAccessPaneSubmit(scope, model, timing, api, function, model1, summary, state, review.command(change1, timing.beginSave()))
                                }
                            }
