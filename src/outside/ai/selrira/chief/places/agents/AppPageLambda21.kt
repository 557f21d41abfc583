/*
 * Binds a coroutine scope, the row, the API and three mutable states to appPageLambda21, so the
 * caller passes only a callback.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRowView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Lambda from AppPage.kt that takes a callback and hands it on with its captured state.
internal class AppPageLambda21(
    private val scope: CoroutineScope,
    private val row: AgentRowView,
    private val state: MutableState<String?>,
    private val api: ChiefApi,
    private val disconnecting: MutableState<Boolean>,
    private val detail: MutableState<String?>,
) : (Function1<*, *>) -> Unit {
    /**
     * Each call forwards the same bound values, with the given block last.
     */
    override fun invoke(block: Function1<*, *>) {
        appPageLambda21(
            scope,
            row,
            state,
            api,
            disconnecting,
            detail,
            block,
        )
    }
}
