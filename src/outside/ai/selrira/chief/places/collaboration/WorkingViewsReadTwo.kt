/*
 * A run method that forwards straight to the readWorking it was given.
 */
package ai.selrira.chief.places.collaboration

internal class WorkingViewsReadTwo(val readWorking: suspend () -> Unit) {
    suspend fun run() { readWorking() }
}
