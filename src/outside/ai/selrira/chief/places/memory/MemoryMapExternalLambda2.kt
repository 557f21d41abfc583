/*
 * Wraps the memory map's disposable effect as a function object: invoking it passes the captured
 * host, scope, URI handler, API, both states and callback, plus the effect scope, to
 * memoryMapEffect and returns its result.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefApi
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CoroutineScope

class MemoryMapExternalLambda2(private val host: MemoryMapHost, private val scope: CoroutineScope, private val handler: UriHandler, private val api: ChiefApi, private val state: State<Boolean>, private val function: (Any?) -> Unit, private val otherState: State<Long?>) : Function1<DisposableEffectScope, Any?> {
    override fun invoke(effect: DisposableEffectScope): Any? {
        return memoryMapEffect(host, scope, handler, api, state, function, otherState, effect)
    }
}
