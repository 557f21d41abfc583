package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityEntry
import ai.selrira.chief.guard.RadioButton
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.size
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The radio button of one security choice in the new-space wizard; it is selected when the
 * chosen id is this entry's.
 */
@Composable
internal fun NewSpaceRadio(
    entry: SecurityEntry,
    pick: () -> Unit,
    colors: Palette,
    chosen: MutableState<String?>,
) = RadioButton(chosen.value == entry.id, pick, Modifier.size(24.dp),
    colors = RadioButtonDefaults.colors(colors.accent, colors.lineStrong))
