package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.Canvas
import ai.selrira.chief.guard.clearAndSetSemantics
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import ai.selrira.chief.theme.Palette
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * The row shown when reading the conversation directory failed: the message in
 * ``textSecondary`` plus a Retry. Shows nothing when there is no error.
 */
@Composable
fun DirectoryReadStatus(chat: ChatModel) {
    // With no error, nothing is composed and the row takes no space.
    val error = chat.directoryReadError ?: return
    val colors = Chief.colors
    // A transient error always reads "Connecting…" whatever its message; any other error with an
    // empty message falls back to the default sentence.
    val message = if (error.isTransient) "Connecting…" else error.message.ifEmpty { "Conversation list couldn’t refresh." }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = true) { directoryReadStatusSemantics(this) },
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the message take all leftover width, so Retry keeps its natural size at
        // the row's end.
        ChiefText(message, type = ChiefType.small, color = colors.textSecondary, modifier = Modifier.weight(1f))
        // The minimum height sets the Retry touch target however small its text is. Padding comes
        // after clickable, so the padded area also responds to taps.
        Box(
            modifier =
                Modifier
                    .heightIn(min = TOUCH)
                    .clickable(role = Role.Button) { retryDirectoryRead(chat) }
                    .semantics { retryDirectorySemantics(this) }
                    .padding(horizontal = Space.s2),
            contentAlignment = Alignment.Center,
        ) {
            ChiefText("Retry", type = ChiefType.ui.at(14f), color = colors.accentText)
        }
    }
}

/**
 * Marks after a row's name: a small muted bell for a silenced row and a "Draft" label.
 */
@Composable
fun RowNameMarks(
    muted: Boolean,
    hasDraft: Boolean,
) {
    val colors = Chief.colors
    if (muted) {
        Box(modifier = Modifier.size(13.dp), contentAlignment = Alignment.Center) {
            ChiefIconView(ChiefIcon.BELL, tint = colors.textMuted, size = 13.dp)
            // matchParentSize draws over the 13dp bell without adding to the Box's size.
            Canvas(Modifier.matchParentSize()) { drawBellMark(colors) }
        }
    }
    // clearAndSetSemantics replaces the label's own text semantics with draftSemantics.
    if (hasDraft) ChiefText("Draft", type = ChiefType.small.at(12f), color = colors.textMuted, maxLines = 1, modifier = Modifier.clearAndSetSemantics { draftSemantics() })
}

/**
 * One labelled line of the arrange panel: a label and a FlowRow of buttons that wrap
 * rather than truncate.
 */
@Composable
fun ArrangeLine(
    label: String,
    strong: Boolean = false,
    indent: Boolean = false,
    buttons: @Composable () -> Unit,
) {
    val colors = Chief.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = if (indent) Space.s4 else 0.dp, top = Space.s1),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        ChiefText(label, type = if (strong) ChiefType.uiStrong.at(14.5f) else ChiefType.ui.at(14.5f), color = colors.text, maxLines = 2)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s1), content = { buttons() })
    }
}

/** The slash across a muted row's bell. */
private fun DrawScope.drawBellMark(colors: Palette) {
    drawLine(colors.textMuted, Offset(size.width * 0.1f, size.height * 0.1f), Offset(size.width * 0.9f, size.height * 0.9f), 1.5.dp.toPx())
}

/** A row's draft mark reads as "Draft". */
private fun SemanticsPropertyReceiver.draftSemantics() {
    contentDescription = "Draft"
}
