/*
 * Drops one message through placeAttempt and reports the outcome in said and saidLink. The key
 * comes from keys and is created once per id, so repeated drops of one message send the same key.
 * A successful drop reloads the delivery section, and a thrown error is rethrown after a generic
 * failure text may be set.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.DeliveryView
import ai.selrira.chief.client.places.messageDropPreventedDelivery
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import java.util.UUID
import java.util.concurrent.CancellationException

// Drops a message, reports the outcome and reloads the delivery details.
fun deliveryAttempt(
    keys: MutableMap<String, String>,
    id: String,
    said: MutableState<String?>,
    saidLink: MutableState<String?>,
    api: ChiefApi,
    failed: MutableState<Boolean>,
    read: MutableState<Boolean>,
    view: MutableState<DeliveryView?>
): suspend CoroutineScope.() -> Unit = {
  // The same key is reused for every drop of this message.
  val key = keys.getOrPut(id) { UUID.randomUUID().toString() }
  val onFailure = {
    said.value = ChiefError.wentWrong().message
    saidLink.value = null
  }
  val context = coroutineContext
  val result = try {
    placeAttempt(dropMessageAttempt(api, id, key))
  } catch (e: Throwable) {
    try {
      // The generic failure text is set only when Boundary.fails accepts the error and the
      // coroutine is still active.
      if (Boundary.fails(e)) {
        try {
          if (context.isActive) {
            onFailure()
          }
        } catch (e1: Throwable) {
          // An error raised while setting that text is dropped only if Boundary.contains accepts
          // it; otherwise it replaces the original error.
          if (!Boundary.contains(e1)) {
            throw e1
          }
        }
      }
      throw e
    } catch (e1: CancellationException) {
      // A cancellation, including e itself when it is one, still sets the failure text while the
      // coroutine is active, and is then rethrown.
      if (context.isActive) {
        try {
          onFailure()
        } catch (e2: Throwable) {
          if (!Boundary.contains(e2)) {
            throw e2
          }
        }
      }
      throw e1
    }
  }
  when (result) {
    is PlaceRead.Got -> {
      said.value = if (messageDropPreventedDelivery(result.got, id)) {
        "Dropped the message. It won't be delivered."
      } else {
        "Stop recorded. The message may already have reached the session; check its delivery details."
      }
      // Only a successful drop reloads the details.
      loadDeliverySection(failed, read, api, view)
    }
    is PlaceRead.Failed -> {
      said.value = result.error.message
      saidLink.value = result.error.openUrl
    }
  }
}
