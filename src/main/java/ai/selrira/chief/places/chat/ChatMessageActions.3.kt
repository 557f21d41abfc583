package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

// A tappable tab chip with a single-line label; the selected tab uses the accent colours.
@Composable
fun WhoTab(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = Chief.colors
    val type = ChiefType.small.at(14f).tabular()
    // Fifty percent corners make a full pill; fill and border share this shape so their edges
    // match.
    val shape = RoundedCornerShape(50)
    // The Box carries the minimum touch height and the click, while the pill is drawn on the text
    // inside, so the visible chip can be shorter than the tap area and sits centred in it.
    Box(
        modifier = Modifier
            .heightIn(min = TOUCH)
            .clickable(
                onClick = onClick,
                role = Role.Tab
            )
            .semantics {
                // Role.Tab alone does not report whether this tab is chosen, so the selected state
                // is set for accessibility services.
                this.selected = selected
            },
        contentAlignment = Alignment.Center,
        content = {
            ChiefText(
                text = label,
                type = type,
                color = if (selected) {
                    // Text, fill and outline all follow the same flag.
                    colors.accentText
                } else {
                    colors.textSecondary
                },
                modifier = Modifier
                    .background(
                        color = if (selected) {
                            colors.accentSoft
                        } else {
                            colors.subtle
                        },
                        shape = shape
                    )
                    .border(
                        width = Tokens.Border.hairline,
                        color = if (selected) {
                            colors.accentLine
                        } else {
                            colors.line
                        },
                        shape = shape
                    )
                    .padding(
                        horizontal = Tokens.Space.s3,
                        vertical = 6.0f.dp
                    ),
                maxLines = 1
            )
        }
    )
}
