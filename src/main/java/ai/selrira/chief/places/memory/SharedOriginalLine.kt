package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.GrantedCap
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The original's handle and the name of who shared it, in muted mono type.
 */
@Composable
internal fun SharedOriginalLine(handle: String, cap: GrantedCap, palette: Palette) {
    // The handle comes first and the sharer's name follows a middle dot, all in 12-point mono.
    Text(
        text = handle + " · shared by " + cap.from.name,
        color = palette.textMuted,
        style = ChiefType.mono.at(12f).text,
    )
}
