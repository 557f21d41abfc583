package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.WorldScene
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

/** Summary of how much of the world Chief has mapped. Expandable on tap. */
@Composable
fun Coverage(scene: WorldScene, matchCount: Int, showMatching: Boolean) {
    val c = Chief.colors
    // Kept per composition, so the summary starts collapsed again once it leaves and re-enters
    // composition.
    var expanded by remember { mutableStateOf(false) }
    // Shows one number when every mapped item is displayed; otherwise both, e.g. displayed 7 and
    // mapped 12 give "7 of 12".
    val mapped = if (scene.coverage.displayed == scene.coverage.mapped) "${scene.coverage.mapped}"
                 else "${scene.coverage.displayed} of ${scene.coverage.mapped}"
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1), horizontalAlignment = Alignment.Start) {
        // The minimum height keeps the one-line summary at the tap-target size, and the whole row
        // toggles the details.
        Box(Modifier.heightIn(min = Tokens.Size.target).clickable(role = Role.Button) { expanded = !expanded },
            contentAlignment = Alignment.CenterStart) {
            ChiefText(
                "Chief has mapped ${if (showMatching) "$matchCount matching, of " else ""}$mapped · How it knows ${if (expanded) "▴" else "›"}",
                style = ChiefType.small, color = c.textSecondary,
            )
        }
        if (expanded) {
            Eyebrow("Read now")
            scene.coverage.acquired.forEach { ChiefText(it, style = ChiefType.small, color = c.textSecondary) }
            Eyebrow("Gaps")
            scene.coverage.gaps.forEach { ChiefText(it, style = ChiefType.small, color = c.textSecondary) }
            // Zero or negative counts add no line.
            if (scene.coverage.remaining > 0)
                ChiefText("${scene.coverage.remaining} more known items are beyond this map.", style = ChiefType.small, color = c.textMuted)
        }
    }
}
