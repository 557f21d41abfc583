package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.unit.dp

/** A small chip with a spinner over a [kind] caption; the spinner shows progress when [level]
 *  is known and spins indefinitely otherwise. */
@Composable
fun PreparingChip(kind: String, level: Float?) {
    val c = Chief.colors
    // Truncates to a whole percent and clamps it, so 0.457 gives 45 and an out-of-range 1.3 gives
    // 100.
    val pct = level?.let { (it * 100).toInt().coerceIn(0, 100) }
    Column(
        modifier = Modifier
            .size(64.dp)
            .background(c.sunken, RoundedCornerShape(Tokens.Radius.md))
            .padding(4.dp)
            .semantics(mergeDescendants = true) {
                // The percent is spoken only when progress is known; otherwise only the caption is
                // read.
                contentDescription = if (pct != null) "$kind, $pct percent" else kind
                if (pct != null) {
                    // Built from the clamped percent, so screen readers always get a value inside
                    // 0..1, while the visible ring still uses the raw level.
                    progressBarRangeInfo = ProgressBarRangeInfo(pct / 100f, 0f..1f)
                }
            },
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A known level draws a determinate ring over a track; null draws the indeterminate
        // spinner.
        if (level != null) {
            val ring = c.line
            CircularProgressIndicator(
                progress = { level },
                color = c.accent,
                strokeWidth = 2.5.dp,
                trackColor = ring,
                modifier = Modifier.size(22.dp),
            )
        } else {
            CircularProgressIndicator(
                color = c.accent,
                strokeWidth = 2.5.dp,
                modifier = Modifier.size(22.dp),
            )
        }
        ChiefText(
            kind,
            ChiefType.small.at(11f),
            color = c.textSecondary,
            maxLines = 1,
        )
    }
}

/**
 * Draws one tappable row per suggestion inside a framed box, grouped for accessibility traversal;
 * an empty list leaves only the empty frame.
 */
@Composable
internal fun SuggestionList(items: List<ComposerSuggestion>, onPick: (ComposerSuggestion) -> Unit) {
    val c = Chief.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = Tokens.Space.s2)
            .background(c.surface, RoundedCornerShape(Tokens.Radius.md))
            .border(Tokens.Border.hairline, c.line, RoundedCornerShape(Tokens.Radius.md))
            .padding(4.dp)
            .semantics { isTraversalGroup = true },
    ) {
        for (item in items) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = TOUCH)
                    .clickable(role = Role.Button) { onPick(item) }
                    .padding(horizontal = Tokens.Space.s2),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChiefIconView(item.icon, tint = c.textSecondary, size = Tokens.Size.iconSmall)
                // Weight gives the text the remaining width, so the icon keeps its size and long
                // titles are cut to one line.
                Column(modifier = Modifier.weight(1f)) {
                    ChiefText(item.title, ChiefType.ui.at(13.5f), color = c.text, maxLines = 1)
                    // The second line appears only when the suggestion has a detail.
                    item.detail?.let {
                        ChiefText(it, ChiefType.mono.at(11f), color = c.textMuted, maxLines = 1)
                    }
                }
            }
        }
    }
}
