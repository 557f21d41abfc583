/*
 * Renders a session's latest answer purely from two caller-owned states, latest and latestFailure,
 * deciding what to show by which of them is set. The retry path hands those same states to
 * readLatest, so whatever it stores there redraws this section.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.SessionDirectorySession
import ai.selrira.chief.client.places.SessionLatestOutput
import ai.selrira.chief.places.chat.ChatMarkdown
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FailedNote
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The session's latest answer, rendered as Markdown. An empty answer says so;
 * while it reads, a quiet "Reading…" line shows; a failed read is one note with
 * "Try again".
 */
@Composable
internal fun ColumnScope.LatestAnswerSection(
    palette: Palette,
    latestFailure: MutableState<String?>,
    scope: CoroutineScope,
    latest: MutableState<SessionLatestOutput?>,
    api: ChiefApi,
    session: SessionDirectorySession,
) {
    // The failure note depends only on latestFailure, so it can appear above an answer that is
    // also set.
    latestFailure.value?.let { failure ->
        FailedNote("Couldn't read its latest answer: $failure", recovery = "Try again") {
            scope.launch { readLatest(latestFailure, api, session, latest) }
        }
    }
    // An answer with empty text gets a plain notice rather than blank Markdown.
    latest.value?.let { out ->
        if (out.text.isEmpty()) {
            ChiefText("No answer was observed.", ChiefType.body, palette.text)
        } else {
            ChatMarkdown(out.text, ChiefType.body)
        }
    }
    // The reading line shows only while both states are null; once either is set, it disappears.
    if (latest.value == null && latestFailure.value == null) {
        ChiefText("Reading its latest answer…", ChiefType.small, palette.textSecondary)
    }
}
