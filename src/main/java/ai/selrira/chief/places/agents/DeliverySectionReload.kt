package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Loads the delivery details into the section's state.
fun deliverySectionReload(
    failed: MutableState<Any?>,
    read: MutableState<Any?>,
    api: ChiefApi,
    view: MutableState<Any?>
): suspend CoroutineScope.() -> Unit = {
  loadDeliverySection(failed, read, api, view)
}
