package ai.selrira.chief.places.spaces

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

/**
 * A muted reason line. When [run] is an https link, a button below it opens that link.
 */
@Composable
fun WhyLine(why: String, run: String?) {
    val c = Chief.colors
    val uriHandler = LocalUriHandler.current
    ChiefText(why, ChiefType.small.at(12.8f), c.textMuted)
    if (run != null && run.startsWith("https://")) {
        // Keyed on the handler and the link, so the click lambda stays the same across
        // recompositions and is rebuilt only when either changes.
        val onRun = remember(uriHandler, run) { { uriHandler.openUri(run) } }
        Box(
            Modifier
                .heightIn(min = Tokens.Size.target)
                .clickable(role = Role.Button, onClick = onRun),
            contentAlignment = Alignment.CenterStart,
        ) {
            ChiefText("Open Chief Desktop ›", ChiefType.small.at(13f), c.accentText)
        }
    }
}

/**
 * One choice row: a title and a detail line. A checkmark marks the current
 * selection; the row is a button that selects it.
 */
@Composable
fun ChoiceLine(
    title: String,
    detail: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val c = Chief.colors
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            // title and detail read as one item to a screen reader, with the same
            // selected state the checkmark shows visually
            .semantics(mergeDescendants = true) {
                contentDescription = "$title, $detail"
                this.selected = selected
            }
            .padding(vertical = Tokens.Space.s2),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes whatever width is left, so long text wraps instead of pushing
        // the checkmark off the row.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            ChiefText(title, ChiefType.uiStrong.at(14.5f), c.text)
            // Detail is cut to two lines on screen. Screen readers still get the full text through
            // the merged description.
            ChiefText(detail, ChiefType.small.at(12.8f), c.textSecondary, maxLines = 2)
        }
        if (selected) ChiefText("✓", ChiefType.uiStrong.at(15f), c.accentText)
    }
    // The hairline divider sits below the row, outside its clickable and merged-semantics area.
    Box(
        Modifier
            .fillMaxWidth()
            .height(Tokens.Border.hairline)
            .background(c.line)
    )
}
