package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceFullComputer
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The full computer card: the computer's name, its description, an optional warning, and a tap target
 * that hands off to [onTap].
 */
@Composable
fun FullComputerCard(computer: SpaceFullComputer, onTap: () -> Unit) {
    val colors = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.md)
    // The border comes before the padding, so the padding sits inside the outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(Tokens.Border.hairline, colors.line, shape)
            .padding(Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        ChiefText(computer.name, ChiefType.uiStrong.at(14.5f), colors.textMuted)
        // An empty description is skipped rather than rendered blank. spacedBy only adds its 2.dp
        // gap between children that are present.
        if (computer.words.isNotEmpty()) {
            ChiefText(
                computer.words,
                ChiefType.small.at(13f),
                colors.textMuted,
            )
        }
        // The service's own warning, verbatim. Only rendered when it says something.
        if (computer.warning.isNotEmpty()) {
            ChiefText(
                computer.warning,
                ChiefType.small.at(13f),
                colors.warning,
            )
        }
        // The minimum height keeps the tap target at the token size even though the label is a
        // single short line.
        Box(
            modifier = Modifier
                .heightIn(min = Tokens.Size.target)
                .clickable(role = Role.Button, onClick = onTap),
            contentAlignment = Alignment.CenterStart,
        ) {
            ChiefText(
                "Give full computer access on Who can ask your Chief",
                ChiefType.ui.at(14f),
                colors.accentText,
            )
        }
    }
}

/**
 * This phone's own read/write level on this place's column -- one source line.
 */
@Composable
internal fun LevelHonestyLine(
    repo: String,
    reableReadable: Boolean,
    readWritable: Boolean,
    resetLoading: Boolean,
    onReset: () -> Unit,
    onFix: () -> Unit,
) {
    val colors = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
        // One line, ellipsized. A long repo name is cut before the level text. With read and no
        // write, this renders as "$repo: read · no write".
        ChiefText(
            buildString {
                append("$repo: ")
                append(if (reableReadable) "read" else "no read")
                append(" · ")
                append(if (readWritable) "write" else "no write")
            },
            ChiefType.uiStrong.at(14f),
            colors.textMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        ChiefText(
            "This is sticky -- Chief checks this phone's own access on each ask. You can switch this " +
                "off any time: nothing decays, it only stops coming back on its own.",
            ChiefType.small.at(13f),
            colors.textFaint,
        )
        // The switch-off control, placed next to the line that describes the level.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // Reset is always offered, whatever the level. The resetLoading flag is passed through
            // as-is.
            ResetLevelButton(repo, resetLoading, onReset)
            // The fix control appears only when readWritable is true. With no write, the row holds
            // just the reset button.
            if (readWritable) {
                FixWriteControl(repo, onFix)
            }
        }
    }
}
