package ai.selrira.chief.places.caps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

// One cap of a group, laid out in a column together with its guests.
internal class CapGroupItemContent(
    private val model: CapsModel,
    private val openGuest: (CapItem) -> Unit,
) {
    @Composable
    operator fun invoke(item: CapItem) {
        // Top arrangement and Start alignment stack the cap and its guests down from the column's
        // top-left corner.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            CapWithGuests(item, model, openGuest)
        }
    }
}
