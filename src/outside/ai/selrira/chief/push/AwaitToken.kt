/*
 * Suspends until a token Task completes, returning its string on success and null on failure; a
 * completion after cancellation is ignored.
 */
package ai.selrira.chief.push

import com.google.android.gms.tasks.Task

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

private suspend fun awaitToken(task: Task<String>): String? = suspendCancellableCoroutine { continuation ->
  task.addOnCompleteListener { completed ->
    if (continuation.isActive) continuation.resume(if (completed.isSuccessful) completed.result else null)
  }
}
