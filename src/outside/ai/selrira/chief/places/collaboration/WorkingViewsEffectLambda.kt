/*
 * Packs a working-views page's state holders, callbacks and API client into one object that can
 * serve as a DisposableEffect body. When Compose runs the effect, invoke passes every captured
 * value, plus the effect scope, to workingViewsEffect. It returns the DisposableEffectResult that
 * function produces.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class WorkingViewsEffectLambda(
    val host: WorkingViewsHost?,
    val scope: CoroutineScope,
    val choice: WorkingViewChoice,
    val choose: (WorkingViewChoice) -> Unit,
    val current: State<WorkingView>,
    val onOpen: (WorkingView) -> Unit,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val items: MutableState<List<WorkingViewItem>>,
    val listState: State<LazyListState>,
    val ready: MutableState<Boolean>,
    val opened: MutableState<String?>,
    val api: ChiefApi,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The call is positional, so these arguments must stay in workingViewsEffect's parameter
     * order.
     */
    override fun invoke(it: DisposableEffectScope): DisposableEffectResult = workingViewsEffect(
        host, scope, choice, choose, current, onOpen, loading, error, items, listState, ready, opened,
        api, it,
    )
}
