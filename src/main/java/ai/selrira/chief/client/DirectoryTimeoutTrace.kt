package ai.selrira.chief.client

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Records the furthest directory phase a timed-out request reached, carried in the
 * coroutine context. The phase may be written from another thread, so it is volatile.
 */
internal class DirectoryTimeoutTrace : AbstractCoroutineContextElement(Key) {
    @Volatile
    var phase: DirectoryTimeoutPhase? = null

    /**
     * The companion key lets `coroutineContext[DirectoryTimeoutTrace]` find this element.
     */
    companion object Key : CoroutineContext.Key<DirectoryTimeoutTrace>
}
