/*
 * Thin wrappers that each pass all of their arguments, in declared order, to one other function
 * and add no logic of their own. Eight of them return Unit. chooseReadingLambdaWrapper instead
 * returns the (AgentReadingAction) -> Unit handler that chooseReadingLambda builds. Every argument
 * is positional, so a parameter added or moved in a wrapper must be matched in the call inside
 * that same wrapper.
 */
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
 * All twelve values go straight to memoryFileLambda. head may be null, and i is passed on without
 * any check in this wrapper.
 */
internal fun memoryFileLambdaWrapper(
    scope: CoroutineScope,
    selected: MutableState<String?>,
    model: AgentPageModel,
    api: ChiefApi,
    summary: AgentSummary,
    model1: AgentsModel,
    function: () -> Unit,
    editing: MutableState<Boolean>,
    head: AgentMemoryHead?,
    i: Int,
    orderedFiles: MutableState<List<String>>,
    error: MutableState<ChiefError?>,
    ): Unit {
                                                                memoryFileLambda(scope, selected, model, api, summary, model1, function, editing, head, i , orderedFiles, error)
                                                            }

/**
 * function takes an Any? argument here, unlike the () -> Unit function of memoryFileLambdaWrapper,
 * so the two kinds of callback can't be swapped.
 */
internal fun memoryReadingLambdaWrapper(
    scope: CoroutineScope,
    model: AgentPageModel,
    api: ChiefApi,
    summary: AgentSummary,
    model1: AgentsModel,
    function: (Any?) -> Unit,
    key: String,
    wanted: AgentReadingChange,
    ): Unit {
                                                memoryReadingLambda(scope, model, api, summary, model1, function, key, wanted)
                                            }

/**
 * page is handed over as the MutableState itself, not as its current value, so the delegate can
 * read or set it later.
 */
internal fun authorityLambdaSaveWrapper(
    scope: CoroutineScope,
    model: AgentPageModel,
    api: ChiefApi,
    summary: AgentSummary,
    model1: AgentsModel,
    key: String,
    content: String,
    page: MutableState<AgentPage>,
    ): Unit {
                                                                    authorityLambdaSave(scope, model, api, summary, model1, key, content, page)
                                                                }

/**
 * Unlike most wrappers here, review, status and timing come before scope, and review may be null.
 * This order has to stay aligned with the parameters of submitComputerAccessReview.
 */
internal fun computerAccessReviewLambdaWrapper(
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
                                        submitComputerAccessReview(review, status, timing, scope, model, api, function, model1, summary, state, change1)
    }

internal fun chooseReadingLambdaWrapper(
    summary: AgentSummary,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    selected: MutableState<String?>,
    editText: MutableState<String>,
    editError: MutableState<String?>,
    refused: MutableState<AgentReadingAction?>,
    model: AgentPageModel,
    api: ChiefApi,
    model1: AgentsModel,
    function: (Any?) -> Unit,
    lock: () -> Unit,
    ): (AgentReadingAction) -> Unit {
                                                    // Returns a handler instead of running the choice
                                                    // now; each call builds a new one.
                                                    return chooseReadingLambda(summary, scope, saving, editing, selected, editText, editError, refused, model, api, model1, function, lock)
    }

/**
 * Here model is the AgentsModel and model1 is the AgentPageModel, which is the reverse of the
 * other wrappers. Arguments passed by position must follow this order.
 */
internal fun authorityLambdaOpenWrapper(
    select: (Any?) -> Unit,
    key: String,
    origin: String,
    model: AgentsModel,
    content: String,
    selected: MutableState<String?>,
    text: MutableState<String>,
    model1: AgentPageModel,
    api: ChiefApi,
    summary: AgentSummary,
    ): Unit {
                                                    authorityLambdaOpen(select, key, origin, model, content, selected, text, model1, api, summary)
    }

internal fun computerAccessWriteLambdaWrapper(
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
                                        // The return statement only hands back the Unit from
                                        // submitComputerAccessWrite, so this wrapper behaves like
                                        // the plain calls in the other wrappers.
                                        return submitComputerAccessWrite(write, scope, model, timing, api, function, model1, summary, state)
    }

internal fun computerAccessSaveLambdaWrapper(
    scope: CoroutineScope,
    model: AgentPageModel,
    api: ChiefApi,
    summary: AgentSummary,
    model1: AgentsModel,
    function: (Any?) -> Unit,
    wanted: ComputerAccessChange,
    ): Unit {
                                        return launchComputerAccessSave(scope, model, api, summary, model1, function, wanted)
    }

/**
 * saving is a List<String> here rather than a MutableState, and prepared is a Boolean value fixed
 * at call time. busy is the only parameter passed as state that can change later.
 */
internal fun giveAccessLambdaWrapper(
    saving: List<String>,
    prepared: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    model: AgentPageModel,
    api: ChiefApi,
    summary: AgentSummary,
    model1: AgentsModel,
    function: (Any?) -> Unit,
    lock: () -> Unit,
    ids: List<String>,
    ): Unit {
                            giveAccessLambda(saving, prepared, scope, busy, model, api, summary, model1, function, lock, ids)
}
