package ai.selrira.chief.places.caps

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

/**
 * One labelled setting row. A locked row shows its value but never opens. An editable row with
 * choices opens a dropdown menu; with no choices it is inert.
 */
@Composable
fun SettingRow(
    title: String,
    value: String,
    busy: Boolean,
    options: List<Pair<String, () -> Unit>>,
) {
    // Both strings form the spoken description, so neither may be empty.
    pre(title.isNotEmpty() && value.isNotEmpty()) { "a setting row needs a label and a value" }
    val c = Chief.colors
    // The menu starts closed, and only a click on an enabled row opens it.
    var expanded by remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Tokens.Size.Target)
                .clickable(enabled = !busy && options.isNotEmpty(), role = Role.Button) { expanded = true }
                // label and value are announced together as one phrase
                .semantics {
                    // With label "Model" and value "Fast" this reads "Model: Fast".
                    contentDescription = "$title: $value"
                }
                .padding(horizontal = Tokens.Space.S4, vertical = Tokens.Space.S2),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted label takes all spare width, which pushes the value and chevron to the
            // row's end.
            ChiefText(
                title, ChiefType.small, c.textSecondary,
                modifier = Modifier.weight(1f),
            )
            ChiefText(value, ChiefType.uiStrong.at(14f), c.text)
            if (options.isNotEmpty()) {
                ChiefIconView(
                    ChiefIcon.CHEVRON, c.textMuted, 12.dp,
                    modifier = Modifier.padding(start = 4.dp),
                )
            }
        }
        // Checking choices again keeps an empty menu from showing if the list shrinks to nothing
        // while expanded is still true.
        DropdownMenu(expanded = expanded && options.isNotEmpty(), onDismissRequest = { expanded = false }) {
            // Each item closes the menu before running its action, so the menu is shut whatever
            // the action does.
            options.forEach { (title, action) ->
                DropdownMenuItem(
                    text = { ChiefText(title, ChiefType.small, c.text) },
                    onClick = { expanded = false; action() },
                )
            }
        }
    }
}
