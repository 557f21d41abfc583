/*
 * Runs launched work in the given scope and holds Compose state that the screen observes. Each
 * perform cancels the job that the previous perform started. performAndRead adds a refresh bump
 * after success, and release ends the work.
 */
package ai.selrira.chief.places.collaboration

import android.os.SystemClock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class UnderWayFollow(
    val model: CollaborationModel,
    private val jobs: CoroutineScope
) {
    private var action: Job? = null
    var refresh by mutableIntStateOf(0)
    var settings by mutableStateOf(false)
    var resumed by mutableStateOf(false)
    var now by mutableLongStateOf(SystemClock.elapsedRealtime())

    fun perform(work: suspend () -> Unit) {
        // Cancellation is cooperative, so the old job may still finish a step while the new one
        // starts.
        action?.cancel()
        action = jobs.launch { work() }
    }

    fun performAndRead(work: suspend () -> Unit) = perform {
        work()
        // Bumping refresh only when the model reports no failure lets observers reload after
        // success alone.
        if (model.actionFailure == null) refresh++
    }

    fun release() {
        action?.cancel()
        // The pending action is cancelled first, so it cannot act on the model after the reset.
        model.reset()
    }
}
