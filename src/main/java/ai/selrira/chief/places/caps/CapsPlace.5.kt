package ai.selrira.chief.places.caps

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

// Collapsible "Ended" section listing the inactive caps.
@Composable
fun InactiveGroup(list: List<CapItem>, model: CapsModel, openGuest: (String) -> Unit) {
    if (list.isEmpty()) return  // never render a childless "Ended" header
    val colors = Chief.colors
    // rememberSaveable keeps the open state across recreation, such as rotation. The section
    // starts collapsed.
    var expanded by rememberSaveable { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // The whole row toggles the section, and it is at least Size.target tall so it stays easy
        // to tap.
        Row(
            Modifier.fillMaxWidth().heightIn(min = Size.target)
                .clickable(role = Role.Button) { expanded = !expanded }
                .semantics {
                    // Screen readers get the count and the open state in words because the
                    // chevron's rotation is only visual. With three caps, collapsed, this reads
                    // "Ended entries, 3, collapsed".
                    contentDescription = "Ended entries, " + list.size +
                        if (expanded) ", expanded" else ", collapsed"
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            // The weight makes the label take the free width, which pushes the chevron to the
            // row's end.
            Eyebrow("Ended \u00B7 " + list.size, Modifier.weight(1f))
            ChiefIconView(
                ChiefIcon.CHEVRON, colors.textMuted, 12.dp, modifier = Modifier.rotate(if (expanded) 90f else 0f),
            )
        }
        // Caps are shown only while the section is expanded.
        if (expanded) {
            ManageList(list, itemKey = { it.id }) { inactive ->
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    CapWithGuests(inactive, model, openGuest)
                }
            }
        }
    }
}
