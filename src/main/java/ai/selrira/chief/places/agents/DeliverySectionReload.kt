package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.DeliveryView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Loads the delivery details into the section's state.
fun deliverySectionReload(
    failed: MutableState<Boolean>,
    read: MutableState<Boolean>,
    api: ChiefApi,
    view: MutableState<DeliveryView?>
): suspend CoroutineScope.() -> Unit = {
  loadDeliverySection(failed, read, api, view)
}
