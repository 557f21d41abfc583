/*
 * Turns primaryItemAction into a function object over BoardItem, with the client, scope, three
 * state holders and index state fixed when it is built.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.BoardItem
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Delegating to an anonymous function lets an instance stand wherever a (BoardItem) -> Any? is
 * expected; each call returns primaryItemAction's result.
 */
private class ChatRunEntryPrimaryItemAction(
    private val api: ChiefApi,
    private val scope: CoroutineScope,
    private val state: MutableState<Any?>,
    private val otherState: MutableState<Any?>,
    private val thirdState: MutableState<Any?>,
    private val indexState: MutableIntState,
) : (BoardItem) -> Any? by (
    fun(model: BoardItem): Any? =
        primaryItemAction(api, scope, state, otherState, thirdState, indexState, model)
)
