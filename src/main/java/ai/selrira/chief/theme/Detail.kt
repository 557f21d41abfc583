/*
 * Composables that draw the top of a pushed page. DetailTopBar lays out a back control, a centred
 * title and an optional more button that opens a RowMenuSheet. DetailHeader stacks a face, a name,
 * optional details and a badge-and-actions row, and DetailLine is a brief secondary line for the
 * details slot. Each passes its conditions on its text inputs to pre before drawing. The only
 * state is the bar's remembered flag for whether the menu sheet is open.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The size of a page's face. */
val DetailFace: Dp = 56.dp

/**
 * The top of a pushed page: a way back, its screen's name, and a row menu.
 * Back is an icon and the parent's name; the title sits centred between them.
 * [back] runs when Back is tapped.
 */
@Composable
fun DetailTopBar(
    backTitle: String,
    title: String,
    menu: List<MenuAction>,
    back: () -> Unit,
) {
    pre(backTitle.isNotEmpty() && title.isNotEmpty()) { "a way back and a name" }
    val colors = Chief.colors
    // Kept across recompositions: tapping the more button sets it, and the sheet's trailing lambda
    // clears it.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = Tokens.Space.S1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back icon and parent name form one tappable target at least Target tall, and merged
        // semantics let them read as a single button described as "Back to" plus the parent name.
        Row(
            Modifier.heightIn(min = Tokens.Size.Target)
                .clickable(role = Role.Button, onClick = back)
                .padding(end = Tokens.Space.S2)
                .semantics(mergeDescendants = true) { contentDescription = "Back to $backTitle" },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChiefIconView(ChiefIcon.BACK, colors.textSecondary)
            ChiefText(backTitle, ChiefType.small, colors.textSecondary, maxLines = 1)
        }
        // weight(1f) gives the title all the width left after the back control and the right-hand
        // slot, so it is centred within that remaining span.
        ChiefText(
            title,
            ChiefType.uiStrong,
            colors.text,
            Modifier.weight(1f).padding(horizontal = Tokens.Space.S2),
            maxLines = 1,
            textAlign = TextAlign.Center,
        )
        if (menu.isNotEmpty()) {
            Box(
                Modifier.size(Tokens.Size.Target)
                    .clickable(role = Role.Button) { menuOpen = true }
                    .semantics { contentDescription = "More for $title" },
                contentAlignment = Alignment.Center,
            ) { ChiefIconView(ChiefIcon.MORE, colors.textSecondary) }
        } else {
            // With no menu, a spacer of the button's width keeps the right side the same size, so
            // the title's span does not shift when the menu is empty.
            Spacer(Modifier.width(Tokens.Size.Target))
        }
    }
    // Checking menu again stops the sheet from showing with an empty list if menuOpen is still
    // true from an earlier tap.
    if (menuOpen && menu.isNotEmpty()) {
        RowMenuSheet(title, null, menu) { menuOpen = false }
    }
}

/**
 * The top of a chief page: face, name and optional [details] under it, then a
 * row with the status badge and [actions] when either is given.
 */
@Composable
fun DetailHeader(
    name: String,
    face: @Composable () -> Unit,
    status: ChiefStatus? = null,
    details: (@Composable () -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null,
) {
    pre(name.isNotEmpty()) { "a page is named" }
    // The condition given to pre excludes ChiefStatus.WAITING_ON; any other status, or null, is
    // allowed.
    pre(status != ChiefStatus.WAITING_ON) { "a header's badge names no one" }
    val colors = Chief.colors
    Column(
        Modifier.fillMaxWidth().padding(top = Tokens.Space.S2),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S3),
    ) {
        face()
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(
                name,
                ChiefType.heading.at(24f),
                colors.text,
                Modifier.semantics { heading() },
                maxLines = 2,
            )
            // The details slot sits under the name with only 2dp between them, tighter than the S3
            // gap between the header's main parts.
            details?.invoke()
        }
        // The row is drawn only when there is a badge or actions, so a header with neither leaves
        // no empty Target-high gap.
        if (status != null || actions != null) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = Tokens.Size.Target),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (status != null) StatusBadge(status)
                // The weighted spacer pushes the actions to the far end, whether or not a badge is
                // shown.
                Spacer(Modifier.weight(1f))
                actions?.invoke()
            }
        }
    }
}

/** One quiet brief line under a header's name. */
@Composable
fun DetailLine(words: String) {
    pre(words.isNotEmpty()) { "a line has words" }
    // One line at most in the small type and secondary colour, so a long detail never grows the
    // header.
    ChiefText(words, ChiefType.small, Chief.colors.textSecondary, maxLines = 1)
}
