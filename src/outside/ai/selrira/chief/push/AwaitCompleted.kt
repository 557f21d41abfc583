/*
 * Suspends until a Play services Task completes and returns whether it succeeded; failure yields
 * false, and completions after cancellation are ignored.
 */
package ai.selrira.chief.push

import com.google.android.gms.tasks.Task

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

private suspend fun awaitCompleted(task: Task<*>): Boolean = suspendCancellableCoroutine { continuation ->
  task.addOnCompleteListener { completed ->
    if (continuation.isActive) continuation.resume(completed.isSuccessful)
  }
}
