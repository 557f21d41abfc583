package ai.selrira.chief.places.access

import ai.selrira.chief.client.places.AgentLevel
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

/**
 * The level chip: a rounded chip whose ink and tint follow the level. It is the same whether
 * tappable or not; it takes the button role only when [onClick] is given. The content description
 * sits on the OUTER node, the one wearing the tap, so a screen reader announces "Level: <name>" on
 * one control.
 */
@Composable
internal fun LevelChip(level: AgentLevel, onClick: (() -> Unit)?) {
    val c = Chief.colors
    val rowModifier =
        if (onClick != null) {
            // Without onClick no role is set, so the chip reads as plain text, not a button.
            Modifier.clickable(role = Role.Button, onClick = onClick)
        } else {
            Modifier
        }
    // Unknown level strings fall back to neutral secondary ink on the subtle tint, so an
    // unrecognised level still renders.
    val (textColor, background) =
        when (level.level) {
            "off" -> c.warning to c.warningSoft
            "memory" -> c.accentText to c.accentSoft
            "folders" -> c.success to c.successSoft
            "full_computer" -> c.info to c.infoSoft
            else -> c.textSecondary to c.subtle
        }
    // Padding comes after the clickable and the background, so both the tap area and the tint
    // cover the full chip.
    Box(
        modifier =
            Modifier.heightIn(min = 22.dp)
                .background(background, RoundedCornerShape(Tokens.Radius.sm))
                .then(rowModifier)
                .semantics { contentDescription = "Level: ${level.name}" }
                .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) { ChiefText(level.name, ChiefType.label, color = textColor, maxLines = 1) }
}
