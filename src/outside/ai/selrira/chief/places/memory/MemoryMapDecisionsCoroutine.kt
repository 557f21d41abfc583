/*
 * Fetches decisions for one Decisions message and hands them, or null on failure, to the host.
 * ChiefError is absorbed; any other throwable clears decisions while the job is active and
 * propagates. Every exit removes the message from reads.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.memoryMap
import ai.selrira.chief.contract.Boundary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

class MemoryMapDecisionsCoroutine(private val reads: MutableMap<MemoryPageMessage, *>, private val message: MemoryPageMessage, private val host: MemoryMapHost, private val api: ChiefApi, private val readMap: suspend () -> Unit, ) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val context = coroutineContext
        try {
            // Any other message kind throws ClassCastException, handled by the outer catch.
            val decisions = message as MemoryPageMessage.Decisions
            try {
                val answer = api.memoryMap.decisions(decisions.scope, decisions.revision)
                host.decisions(decisions, answer)
            } catch (e: ChiefError) {
                host.decisions(decisions, null)
                // A full read follows only if the failed revision is still shown and the error was
                // a conflict or lost authorization.
                if (host.shows(decisions.revision)) {
                    if (e.code === ChiefError.Code.CONFLICT || e.code === ChiefError.Code.UNAUTHORIZED) readMap()
                }
            }
        } catch (e: Throwable) {
            // Clears the shown decisions while the coroutine is still active, then rethrows.
            try {
                if (Boundary.fails(e)) {
                    try {
                        if (context.isActive) {
                            host.decisions(message as MemoryPageMessage.Decisions, null)
                        }
                    } catch (cleared: Throwable) {
                        if (!Boundary.contains(cleared)) throw cleared
                    }
                }
                throw e
            } catch (cancelled: CancellationException) {
                if (context.isActive) {
                    try {
                        host.decisions(message as MemoryPageMessage.Decisions, null)
                    } catch (cleared: Throwable) {
                        if (!Boundary.contains(cleared)) throw cleared
                    }
                }
                throw cancelled
            }
        } finally {
            // The entry goes whether the body returns, fails or is cancelled.
            reads.remove(message)
        }
    }
}
