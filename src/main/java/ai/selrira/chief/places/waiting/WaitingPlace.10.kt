package ai.selrira.chief.places.waiting

import ai.selrira.chief.theme.ButtonText

import ai.selrira.chief.theme.ChiefButton

import ai.selrira.chief.theme.ChiefIcon

import ai.selrira.chief.theme.Glyph

import ai.selrira.chief.theme.ManageChevron

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.Waiting
import ai.selrira.chief.client.places.WaitingAction
import ai.selrira.chief.client.places.WaitingAnswered
import ai.selrira.chief.client.places.WaitingCleared
import ai.selrira.chief.client.places.WaitingItem
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.HeldAllows
import ai.selrira.chief.theme.ManageRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant

@Composable
fun AnsweredRow(
    answered: WaitingAnswered,
    sending: Boolean,
    refused: ChiefError?,
    act: (String, WaitingAction, String?) -> Unit,
    open: (String) -> Unit,
) {
    // A pending undo for this id hides the undo button; the row then behaves as if no undo were
    // offered.
    val waitingAction = if (HeldAllows.isUndoing(answered.id)) null else answered.undo
    // The trailing mark shows only when there is no action to offer and the row has a link to
    // open.
    ManageRow(
        title = answered.title,
        subtitle = WaitingWords.line(answered.answer, answered.at),
        trailing = if (waitingAction == null && answered.href != null) ({ ManageChevron() }) else null,
        under = if (waitingAction == null && refused == null) null else ({
            if (waitingAction != null) {
                // The remembered callback is rebuilt when act or the row changes, so it always
                // sends the current id.
                Answers(
                    listOf(waitingAction),
                    sending,
                    remember(act, answered) {
                        { action: WaitingAction, text: String? ->
                            act(answered.id, action, text)
                        }
                    }
                )
            }
            refused?.let {
                Refusal(refused, open)
            }
        }),
        leading = { Glyph(ChiefIcon.CHECK) },
        onClick = answered.href?.let { href ->
            remember(href, open) {
                { open(href) }
            }
        }
    )
}

@Composable
fun ClearedRow(
    cleared: WaitingCleared,
    sending: Boolean,
    refused: ChiefError?,
    act: (String, WaitingAction, String?) -> Unit,
    open: (String) -> Unit,
) {
    val bringBack = cleared.bringBack
    // Only non-null parts are joined with " · "; with neither present, the detail is empty.
    ManageRow(
        title = cleared.title,
        subtitle = listOfNotNull(cleared.who, cleared.words).joinToString(" · "),
        trailing = if (bringBack == null && cleared.href != null) ({ ManageChevron() }) else null,
        under = if (bringBack == null && refused == null) null else ({
            if (bringBack != null) {
                Answers(
                    listOf(bringBack),
                    sending,
                    remember(act, cleared) {
                        { action: WaitingAction, text: String? ->
                            act(cleared.id, action, text)
                        }
                    }
                )
            }
            refused?.let {
                Refusal(refused, open)
            }
        }),
        leading = { Glyph(ChiefIcon.CHECK) },
        onClick = cleared.href?.let { href ->
            remember(href, open) {
                { open(href) }
            }
        }
    )
}

private fun openWithText(function: (String) -> Unit, s: String) = function(s)

private fun setTitleFlag(map: SnapshotStateMap<String, Boolean>, z: Boolean) = map.set("title", z)

private fun taggedLineHint() = "at least a line"

private fun orgTagHint() = "a tag has words"

/**
 * While this item is undoing, "undo" is dropped so it cannot be sent a second time.
 */
internal fun shownActions(waitingItem: WaitingItem): List<WaitingAction> =
    if (HeldAllows.isUndoing(waitingItem.id)) waitingItem.actions.filter { waitingAction -> waitingAction.id != "undo" } else waitingItem.actions

/**
 * A local held entry's time wins over the server's heldUntil; while undoing, the server value is
 * hidden and this returns null.
 */
internal fun heldUntil(waitingItem: WaitingItem): Instant? =
    HeldAllows.entry(waitingItem.id)?.let { entry ->
        Instant.ofEpochMilli(entry.effectiveAtMs)
    } ?: waitingItem.heldUntil.takeUnless { instant ->
        HeldAllows.isUndoing(waitingItem.id)
    }

internal fun heldLineTap(
    waitingItem: WaitingItem,
    waitingAction: WaitingAction?,
    function: (String, WaitingAction, String?) -> Unit,
) {
    // A tap on a held line only cancels the hold through HeldAllows.undo and sends no action, so
    // one tap cannot both cancel and act.
    if (HeldAllows.entry(waitingItem.id) != null) {
        HeldAllows.undo(waitingItem.id)
        return
    }
    // While an undo is pending, the tap is ignored; with no action given, nothing is sent.
    if (waitingAction != null && !HeldAllows.isUndoing(waitingItem.id)) function(waitingItem.id, waitingAction, null)
}

fun buttonKind(style: WaitingAction.Style) =
    when (style) {
        WaitingAction.Style.PRIMARY -> ButtonKind.PRIMARY
        // PLAIN maps to the secondary button look.
        WaitingAction.Style.PLAIN -> ButtonKind.SECONDARY
        WaitingAction.Style.QUIET -> ButtonKind.QUIET
    }

/** The refusal note on a card: the cause, and, when the error carries a link or a path,
 *  a "Finish on Chief's page" button that opens it. */
@Composable
fun Refusal(error: ChiefError, open: (String) -> Unit) {
    val str = error.openUrl
    // An absolute http or https link is opened as given; anything else goes through Waiting.path.
    // A null result leaves the note without a button.
    val path = if (str == null) {
        null
    } else if (str.startsWith("https://") || str.startsWith("http://")) {
        str
    } else {
        Waiting.path(JsonPrimitive(str))
    }
    if (path != null) {
        ChatNote(
            error.message,
            tone = NoteTone.BAD,
            action = "Finish on Chief's page",
            onAction = remember(path, open) { { open(path) } },
        )
    } else {
        ChatNote(
            error.message,
            tone = NoteTone.BAD,
        )
    }
}

/**
 * An item's answers, one button each; an answer that asks for a choice offers its options,
 * each sent as the answer's words. Nothing can be pressed while an answer is on its way.
 */
@Composable
internal fun Answers(actions: List<WaitingAction>, sending: Boolean, answer: (WaitingAction, String?) -> Unit) {
    androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(ai.selrira.chief.theme.Tokens.Space.s2),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(ai.selrira.chief.theme.Tokens.Space.s2),
    ) {
        actions.forEach { action ->
            val choose = action.choose
            if (choose == null) {
                ChiefButton({ answer(action, null) }, buttonKind(action.style), compact = true, enabled = !sending) { AnswerButton(action) }
            } else {
                ChoiceLabelText(choose)
                choose.options.forEach { (value, label) ->
                    ChiefButton({ answer(action, value) }, buttonKind(action.style), compact = true, enabled = !sending) { ButtonText(label) }
                }
            }
        }
    }
}
