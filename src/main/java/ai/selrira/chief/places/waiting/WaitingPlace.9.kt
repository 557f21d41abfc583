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
        marker = {
            WaitingMark(item.who, fixing)
        },
        more = if (more.isEmpty()) {
            null
        } else {
            {
                ManageMore(
                    items = more.map { action ->
                        MenuAction(action.label, enabled = !sending) { act(item.id, action, null) }
                    },
                    source = "More answers for ${item.title}",
                )
            }
        },
        detail = {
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
                    small = true,
                    modifier = Modifier.semantics { contentDescription = "More of ${item.title}" },
                ) { ChiefText("More…", type = ChiefType.small) }
            }
        },
        accessory = if (shown.isEmpty() && refused == null && held == null) {
            null
        } else {
            {
                if (held != null) {
                    HeldLine(item, held, act)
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
        detailLines = min,
        onTitleOverflow = { flags["title"] = it },
        onClick = item.href?.let { target -> { open(target) } },
    )
}
