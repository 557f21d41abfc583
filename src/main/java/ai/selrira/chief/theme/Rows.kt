/*
 * Composables that draw rows and page furniture from the theme: a general list row, a one-line
 * empty-group note, a failure card with an optional recovery button, and a wrapping strip of foot
 * links. PageRow does not lay itself out; it assembles a trailing header and an under-title line
 * and hands both, with its long-press handler, to ManageRow. Its only state is whether the row
 * menu is open, set by long-press and cleared when RowMenuSheet dismisses. Each function checks
 * its arguments with pre before drawing.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Tokens.Radius
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space as Sp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

val RowUnder = 52.dp

// A row you read.
@Composable fun PageRow(title: String, subtitle: String? = null, status: ChiefStatus? = null,
    modifier: Modifier = Modifier, who: String? = null, meta: String? = null,
    value: String? = null, fix: RowFix? = null,
    leading: @Composable (() -> Unit)? = null, bordered: Boolean = false,
    menu: List<MenuAction> = emptyList(), menuTitle: String? = null,
    style: TypeStyle = ChiefType.uiStrong, hint: String? = null,
    // The row's one secondary line: the words, the fix, or `secondary`.
    // Setting more than one is a programmer error.
    secondary: (@Composable () -> Unit)? = null,
    // Trailing composable drawn in the header after the status.
    action: @Composable (() -> Unit)? = null,
    // Passed through to ManageRow as its detail body.
    detail: @Composable (() -> Unit)? = null,
    onClick: (() -> Unit)? = null) {
    pre(title.isNotEmpty()) { "a row is named" }
    // Counts non-null values, not non-empty ones, so an empty subtitle still takes the slot:
    // subtitle "" plus a fix gives size 2 and fails.
    pre(listOfNotNull(fix, subtitle, secondary).size <= 1) { "one secondary line: the words, the fix or what `secondary` draws" }
    // A FAILED row needs a fix, a secondary composable or a subtitle with text; an empty subtitle
    // does not count here.
    pre(status != ChiefStatus.FAILED || fix != null || secondary != null || !subtitle.isNullOrEmpty()) { "Failed says its reason" }
    pre(meta == null || meta.isNotEmpty()) { "a meta has words" }
    pre(value == null || value.isNotEmpty()) { "a value has words" }
    val c = Chief.colors
    // Read during composition because the long-press lambda runs later, outside it, where
    // CompositionLocals cannot be read.
    val haptic = LocalHapticFeedback.current
    // Long-press opens the row menu.
    var menuOpen by remember { mutableStateOf(false) }
    // Null when none of value, meta, status or action is set, so ManageRow gets no trailing slot;
    // otherwise they are drawn in that order.
    val header: (@Composable () -> Unit)? =
        if (status == null && meta == null && value == null && action == null) null
        else ({ Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Sp.s2)) {
            if (value != null) ChiefText(value, ChiefType.small, c.textSecondary, maxLines = 1) // the trailing number
            if (meta != null) ChiefText(meta, ChiefType.mono.at(12.5f), c.textMuted, maxLines = 1) // the trail (age, ids)
            if (status != null) StatusBadge(status, who)
            if (action != null) action()
        } })
    // The fix is checked first, but the precondition above already keeps fix and secondary from
    // both being set.
    val line: (@Composable ColumnScope.() -> Unit)? =
        if (fix != null) ({ FixLine(fix.reason, fix.title, fix = fix.perform) })
        else if (secondary != null) ({ secondary() })
        else null // words alone: rendered by ManageRow's secondary slot
    ManageRow(title = title, subtitle = subtitle, modifier = modifier,
        leading = leading, trailing = header, titleStyle = style, described = hint,
        under = line,
        lineLines = 1,
        longPress = if (menu.isEmpty()) null else ({
            // Gives the haptic cue first, then sets the state that shows the menu sheet on the
            // next recomposition.
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            menuOpen = true }),
        lines = if (detail != null) ({ detail() }) else null,
        onClick = onClick)
    // The sheet's dismiss callback clears menuOpen, which takes the sheet out of composition.
    if (menuOpen) {
        RowMenuSheet(title, menuTitle, menu) { menuOpen = false }
    }
}

// One sentence for a group with nothing to show, with an optional link.
@Composable fun CardEmptyLine(words: String, linkWords: String? = null, modifier: Modifier = Modifier,
    onLink: (() -> Unit)? = null) {
    pre(words.isNotEmpty()) { "an empty group says how its first one arrives" }
    // Both null or both non-null; passing words without an action, or the reverse, fails.
    pre((linkWords == null) == (onLink == null)) { "a link has words and an action, or neither" }
    val c = Chief.colors
    // With a link, a dot separator is appended so the sentence leads into the link text: "Nothing
    // yet" becomes "Nothing yet · ".
    val text = if (linkWords != null) "$words · " else words
    Row(modifier.fillMaxWidth().heightIn(min = Size.target)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        ChiefText(text, ChiefType.small, c.textMuted, maxLines = 2)
        // The precondition makes these two checks equivalent; testing both lets onLink be used as
        // non-null.
        if (linkWords != null && onLink != null) {
            // The link: a target-height hit area with its action.
            Box(Modifier.heightIn(min = Size.target)
                .clickable(role = Role.Button, onClick = onLink), contentAlignment = Alignment.CenterStart) {
                ChiefText(linkWords, ChiefType.small, c.accentText, maxLines = 1)
            }
        }
    }
}

// What failed and the one next move, in words.
@Composable fun FailedNote(words: String, recovery: String? = null, modifier: Modifier = Modifier,
    onRecovery: (() -> Unit)? = null) {
    pre(words.isNotEmpty()) { "what failed, in words" }
    // Recovery words and their action come together or not at all, as with the empty-line link.
    pre((recovery == null) == (onRecovery == null)) { "a recovery has words and an action, or neither" }
    val c = Chief.colors
    // A tinted card, full width.
    Row(modifier.fillMaxWidth().heightIn(min = Size.target)
            .background(c.dangerSoft, RoundedCornerShape(Radius.md))
            .padding(horizontal = Sp.s4, vertical = Sp.s2),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Sp.s3)) {
        ChiefIconView(ChiefIcon.ALERT, c.danger, 18.dp)
        // The weight gives the message all width left after the icon and button, so the button
        // stays at the right edge.
        ChiefText(words, ChiefType.small, c.text, Modifier.weight(1f))
        if (recovery != null && onRecovery != null) {
            ChiefButton(onRecovery, ButtonKind.SECONDARY, true) { ButtonText(recovery) }
        }
    }
}

// Cross-links at the foot of a page.
@Composable fun PageFoot(links: List<FootLink>, modifier: Modifier = Modifier) {
    pre(links.isNotEmpty()) { "a foot holds at least one link" }
    val c = Chief.colors
    FlowRow(
        modifier = modifier.fillMaxWidth().padding(top = Sp.s2),
        horizontalArrangement = Arrangement.spacedBy(Sp.s5)) {
        // Each link gets its own hit area of at least target height, and links wrap onto new lines
        // when the width runs out.
        links.forEach { link ->
            Box(Modifier.heightIn(min = Size.target)
                .clickable(role = Role.Button, onClick = link.open)
                .semantics { contentDescription = link.words.removeSuffix(" ›") },
                contentAlignment = Alignment.CenterStart) {
                ChiefText(link.words, ChiefType.small, c.textSecondary, maxLines = 1)
            }
        }
    }
}
