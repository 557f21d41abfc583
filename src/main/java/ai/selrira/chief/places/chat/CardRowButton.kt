/*
 * Draws a labelled card-row button whose fill, border, padding and text style follow its
 * ButtonKind, selected and enabled flags. One remembered interaction source feeds both click
 * handling and a pressed state, which swaps some fills to an alternate tone. An outer box holds
 * the minimum touch-target height and click semantics, while an inner box draws the visible shape
 * at ROW_BUTTON height, so the hit area can be larger than what is drawn.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

@Composable
fun CardRowButton(
    label: String,
    kind: ButtonKind,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val c = Chief.colors

    // Remembered so the same source survives recomposition; clickable on the outer box reports
    // presses into it.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    val shape = RoundedCornerShape(Tokens.Radius.md)
    val background =
        when {
            // Branch order matters: PRIMARY is checked before selected, so a selected PRIMARY
            // keeps its accent fill. For other kinds, selected wins and ignores pressed; for
            // example, SECONDARY that is both selected and pressed gets accentSoft, not subtle.
            kind == ButtonKind.PRIMARY -> if (pressed) c.accentHover else c.accent
            selected -> c.accentSoft
            kind == ButtonKind.SECONDARY -> if (pressed) c.subtle else c.surface
            else -> if (pressed) c.subtle else Color.Transparent
        }
    // Selected outlines every kind, PRIMARY included, in accent. Unselected SECONDARY gets
    // lineStrong, and every other case is null, which skips the border modifier below.
    val border =
        when {
            selected -> c.accent
            kind == ButtonKind.SECONDARY -> c.lineStrong
            else -> null
        }
    // Depends only on kind, so selecting or pressing never changes the text colour.
    val textColor =
        when (kind) {
            ButtonKind.PRIMARY -> c.onAccent
            ButtonKind.SECONDARY -> c.text
            ButtonKind.QUIET -> c.textSecondary
            ButtonKind.DANGER -> c.danger
            ButtonKind.GHOST -> c.textSecondary
        }

    Box(
        modifier =
            Modifier.heightIn(min = Tokens.Size.target)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                // Exposes the selected state to accessibility services.
                .semantics {
                    role = Role.Button
                    this.selected = selected
                },
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, the button is still drawn but faded to 0.45 alpha, while enabled on the
        // outer clickable blocks taps. QUIET gets the s2 horizontal padding; all other kinds get a
        // fixed 14 dp.
        Box(
            Modifier.heightIn(min = ROW_BUTTON)
                .alpha(if (enabled) 1f else 0.45f)
                .background(background, shape)
                .then(
                    if (border != null) Modifier.border(Tokens.Border.hairline, border, shape)
                    else Modifier
                )
                .padding(
                    horizontal = if (kind == ButtonKind.QUIET) Tokens.Space.s2 else 14.dp
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Only PRIMARY uses the stronger uiStrong style.
            ChiefText(
                label,
                style = if (kind == ButtonKind.PRIMARY) ChiefType.uiStrong else ChiefType.ui,
                color = textColor,
            )
        }
    }
}


