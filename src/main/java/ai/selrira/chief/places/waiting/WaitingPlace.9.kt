package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.client.places.WaitingItem
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageMore
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.MenuAction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Composable
fun WaitingRow(
    item: WaitingItem,
    fixing: Boolean,
    sending: Boolean,
    refused: ChiefError?,
    act: (String, WaitingAction, String?) -> Unit,
    open: (String) -> Unit,
) {
    val held = heldUntil(item)
    val detail = WaitingWords.line(item.detail, item.at)
    // A held item offers no answers at all. HeldLine takes their place below.
    val more = if (held != null) emptyList() else item.actions.filter { it.more }
    // Actions flagged "more" go to the menu, so they never appear twice.
    val shown = if (held != null) emptyList() else shownActions(item).filter { !it.more }
    val org = item.org
    val colors = Chief.colors
    // Keyed on the item id, so a row that is reused for another item starts folded again, while a
    // rotation keeps it unfolded.
    var unfolded by rememberSaveable(item.id) { mutableStateOf(false) }
    // Records which lines ("why", "line", "title") were last reported as cut. It is not saved, so
    // the lines report again after a restore.
    val flags = remember(item.id) { mutableStateMapOf<String, Boolean>() }
    // Folded text stops at three lines. Int.MAX_VALUE lifts the cap once unfolded.
    val min = if (unfolded) Int.MAX_VALUE else 3
    ManageRow(
        title = item.title,
        subtitle = null,
        leading = {
            WaitingMark(item.who, fixing)
        },
        trailing = if (more.isEmpty()) {
            null
        } else {
            {
                ManageMore(
                    actions = more.map { action ->
                        MenuAction(action.label, enabled = !sending) { act(item.id, action, null) }
                    },
                    moreLabel = "More answers for ${item.title}",
                )
            }
        },
        lines = {
            val reason = item.why
            if (reason != null) {
                ChiefText(
                    text = reason,
                    type = ChiefType.small,
                    color = colors.text,
                    maxLines = min,
                    onOverflow = { flags["why"] = it },
                )
            }
            if (org != null) {
                TaggedLine(org.name, detail, min)
            } else if (detail != null) {
                ChiefText(
                    text = detail,
                    type = ChiefType.small,
                    color = colors.textSecondary,
                    maxLines = min,
                    onOverflow = { flags["line"] = it },
                )
            }
            // Offer to unfold once any shown line was cut short.
            if (!unfolded && flags.values.any { it }) {
                ChiefButton(
                    onClick = { unfolded = true },
                    kind = ButtonKind.QUIET,
                    compact = true,
                    modifier = Modifier.semantics { contentDescription = "More of ${item.title}" },
                ) { ChiefText("More…", type = ChiefType.small) }
            }
        },
        under = if (shown.isEmpty() && refused == null && held == null) {
            null
        } else {
            {
                if (held != null) {
                    HeldLine(item, held) { i, a, t -> act(i.id, a, t) }
                } else if (shown.isNotEmpty()) {
                    Answers(shown, sending) { a, t -> act(item.id, a, t) }
                }
                // A refused answer sits under the answers that were refused.
                if (refused != null) {
                    Refusal(refused, open)
                }
            }
        },
        titleLines = 1,
        lineLines = min,
        titleCut = { flags["title"] = it },
        onClick = item.href?.let { target -> { open(target) } },
    )
}

/** A line led by the organization it comes from, as a small tag; [line] may be absent. */
@Composable
internal fun TaggedLine(tag: String, line: String?, maxLines: Int) {
    val colors = Chief.colors
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        ChiefText(
            tag,
            ChiefType.small,
            colors.textSecondary,
            Modifier.background(colors.subtle, RoundedCornerShape(4.dp)).padding(horizontal = 5.dp, vertical = 1.dp),
            maxLines = 1,
        )
        if (line != null) ChiefText(line, ChiefType.small, colors.textSecondary, Modifier.weight(1f, fill = false), maxLines = maxLines)
    }
}
