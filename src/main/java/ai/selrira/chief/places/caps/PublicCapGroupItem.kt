package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.PublicCapAddress
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Row adapter — `selected` and the choose lambda both derive from caps-model inputs;
 * `remember(model, item)` keeps the callback identity-stable. No callback when the address
 * has no item.
 */
@Composable
fun PublicCapGroupItem(address: PublicCapAddress, model: CapsModel) {
    val item = model.item(address)
    // A null item never counts as selected, even when chosenId is also null.
    val selected = item != null && model.chosenId == item.id
    // Null leaves the row with no choose action; the lambda only exists for a found item.
    val onUseRecipe = if (item == null) null else remember(model, item) { { model.choose(item.id) } }
    CapPublicRow(address, selected, onUseRecipe)
}
