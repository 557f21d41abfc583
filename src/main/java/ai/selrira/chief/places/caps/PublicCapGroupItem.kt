package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.PublicCapAddress
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.PageRow
import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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

/** One public address: its cap's title, where it answers and how it stands; a tap opens its cap. */
@Composable
internal fun CapPublicRow(address: PublicCapAddress, selected: Boolean, open: (() -> Unit)?) {
    PageRow(
        title = address.title ?: address.name,
        subtitle = address.address,
        value = publicState(address).first,
        modifier = if (selected) Modifier.background(Chief.colors.subtle) else Modifier,
        leading = { Glyph(ChiefIcon.LINK, size = 32.dp) },
        onClick = open,
    )
}
