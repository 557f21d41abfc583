package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FailedNote
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The session's Messages section — the thread to and from that session. While it
 * reads, a quiet line only; a failure is one note with "Try again"; an empty thread
 * says so.
 */
@Composable
internal fun ColumnScope.MessagesSection(
    model: SessionMessagesModel,
    palette: Palette,
    scope: CoroutineScope,
    api: ChiefApi,
) {
    // The note sits above any messages already read rather than replacing them.
    model.failure?.let { failure ->
        FailedNote("Messages couldn't be read: $failure", recovery = "Try again") {
            scope.launch { model.load(api) }
        }
    }
    // The line shows only before the first successful read, so a reload keeps the existing rows
    // without it.
    if (model.loading && !model.read) {
        ChiefText("Reading messages…", ChiefType.small, palette.textSecondary)
    }
    if (model.none) {
        ChiefText("No messages to or from this session yet.", ChiefType.small, palette.textMuted)
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        model.messages.forEachIndexed { index, message ->
            // true for every row except the last one
            SessionMessageRow(api, message, index < model.messages.lastIndex)
        }
    }
}
