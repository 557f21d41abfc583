package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.places.WaitingWho

import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.client.places.WaitingFold
import ai.selrira.chief.client.places.WaitingItem
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp


@Composable
fun FoldRows(
    fold: WaitingFold,
    list: List<WaitingItem>,
    fixing: Boolean,
    model: WaitingModel,
    folds: FoldsOpen,
    act: (ItemId, WaitingAction, String?) -> Unit,
    onRefusal: (ItemId) -> Unit,
) {
    val colors = Chief.colors
    val open = fold.id in folds.open
    val title = WaitingWords.fold(fold.title, fold.oldestAt)
    Column(Modifier.fillMaxWidth()) {
        ManageRow(
            title = title,
            subtitle = null,
            leading = { WaitingMark(fold.who, fixing) },
            trailing = { ChiefIconView(ChiefIcon.CHEVRON, colors.textMuted, Tokens.Size.iconSmall, modifier = Modifier.rotate(if (open) 90f else 0f)) },
            described = title + ", " + if (open) "expanded" else "collapsed",
            titleLines = 1,
            onClick = { folds.toggle(fold.id) },
        )
        if (open) {
            // The review button needs both the fold's review flag and a queue that DraftQueue can
            // build from the fold's item ids.
            val review = fold.review && DraftQueue.of(fold.itemIds) != null
            // The padded action block appears only when it has a review button, an action or a
            // refusal to show, so an open fold never gets an empty gap.
            if (review || fold.actions.isNotEmpty() || model.refused[fold.id] != null) {
                Column(
                    Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = Tokens.Space.s3),
                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                ) {
                    // While an answer for this fold is being sent, a progress line replaces every
                    // button, so none can be tapped again.
                    if (fold.id in model.answering) {
                        ChatProgress("Sending your answer…")
                    } else {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                            if (review) {
                                ChiefButton(onClick = { folds.review(fold) }, kind = ButtonKind.PRIMARY, enabled = true) {
                                    Text("Review morning queue")
                                }
                            }
                            fold.actions.forEach { a ->
                                ChiefButton(onClick = { act(fold.id, a, null) }, kind = buttonKind(a.style), enabled = true) {
                                    Text(a.label)
                                }
                            }
                        }
                    }
                    // A refusal stays visible below the buttons or progress, even while an answer
                    // is in flight.
                    model.refused[fold.id]?.let { Refusal(it, onRefusal) }
                }
            }
            list.forEach { item ->
                // Hairline divider above each row
                Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
                // Rows look up their own sending and refusal state by item id, in the same maps
                // the fold uses for its own id.
                WaitingRow(item, fixing, item.id in model.answering, model.refused[item.id], act, onRefusal)
            }
        }
    }
}

@Composable
fun WaitingMark(who: WaitingWho, open: Boolean) {
    val c = Chief.colors
    val icon = when (who.kind) { WaitingWho.Kind.CONNECTION -> ChiefIcon.DELIVERED; WaitingWho.Kind.AGENT -> ChiefIcon.THINKING; WaitingWho.Kind.PERSON -> ChiefIcon.RECEIVED; else -> if (open) ChiefIcon.DELIVERED else ChiefIcon.SENDING }
    // When open is true, every kind of who takes the needs-you tint.
    val tint = if (open) c.warning else when (who.kind) { WaitingWho.Kind.CONNECTION -> c.success; WaitingWho.Kind.AGENT -> c.accent; WaitingWho.Kind.PERSON -> c.warning; else -> c.textMuted }
    ChiefIconView(icon, tint, 14.dp)
}

/** An item's id, as the act callbacks name it. */
typealias ItemId = String
