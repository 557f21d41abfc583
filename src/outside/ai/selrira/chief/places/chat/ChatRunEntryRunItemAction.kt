/*
 * Binds a RunBoardItem, client, scope, URI handler and one state holder to runItemAction, giving a
 * (BoardItem) -> Any? whose calls pass them along.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.BoardItem
import ai.selrira.chief.client.places.RunBoardItem
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CoroutineScope

/**
 * The bound item and the runnerItem argument are separate values, and both reach runItemAction.
 */
private class ChatRunEntryRunItemAction(
    private val item: RunBoardItem,
    private val api: ChiefApi,
    private val scope: CoroutineScope,
    private val uriHandler: UriHandler,
    private val state: MutableState<Any?>,
) : (BoardItem) -> Any? by (
    fun(runnerItem: BoardItem): Any? = runItemAction(item, api, scope, uriHandler, state, runnerItem)
)
