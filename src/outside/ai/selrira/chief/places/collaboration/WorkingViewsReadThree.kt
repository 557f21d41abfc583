/*
 * Holds readWorking, and run suspends while that one call completes.
 */
package ai.selrira.chief.places.collaboration

internal class WorkingViewsReadThree(val readWorking: suspend () -> Unit) {
    suspend fun run() { readWorking() }
}
