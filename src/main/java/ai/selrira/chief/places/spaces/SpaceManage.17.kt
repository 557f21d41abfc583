package ai.selrira.chief.places.spaces

import ai.selrira.chief.R
import ai.selrira.chief.client.places.SpaceShelf
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.ManageSwitch
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// ─── Manage — the shelves ────────────────────────────────────────────────────

@Composable
fun ShelfRow(spaces: SpacesModel, space: String, name: String, shelf: SpaceShelf) {
    // A pending "shelf-on" hold shows the switch as on until it commits or is undone
    val held = spaces.holds.hides("shelf-on")
    // Either a committed shelf or a pending hold shows the switch as on.
    val on = shelf.on || held
    // The switch is disabled while an action runs, or while a hold other than this one is pending.
    ManageRow(
        title = ManageWords.shelf(shelf.org),
        subtitle = "${shelf.org} could use its caps without joining",
        leading = {
            Image(painter = painterResource(R.drawable.common_google), contentDescription = null, modifier = Modifier.size(24.dp))
        },
        trailing = {
            ManageSwitch(
                on = on,
                contentDescription = ManageWords.shelf(shelf.org),
                enabled = !spaces.acting && (held || spaces.holds.held == null),
                onToggle = remember(spaces, name, shelf, space, held) {
                    { now: Boolean ->
                        if (now) spaces.holds.hold("Made $name a shelf for ${shelf.org}", holding = listOf("shelf-on"), onCommit = { spaces.shelfOn(space) })
                        else if (held) spaces.holds.undo()
                        else {
                            // Turning off while the hold is still pending just undoes it, so
                            // shelfOn never runs. Only a shelf that is already on reaches
                            // shelfOff, which runs at once with no undo window.
                            spaces.scope.launch {
                                spaces.shelfOff(space)
                            }
                        }
                    }
                },
            )
        },
        border = ChiefType.uiStrong,
    )
}
