/*
 * Lays out the sheet that shows an original a thread refers to. From top to bottom it shows a
 * title, the handle, the actions, each page read so far, a failure note and the control for
 * reading further. The caller owns the loading, failure and pages states. The retry and show-more
 * actions launch loadOriginal and loadNextPage in the given scope and pass them those same states,
 * so the sheet redraws from whatever those calls leave in them.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.ChatContextChip
import ai.selrira.chief.client.places.ShownOriginal
import ai.selrira.chief.client.places.ThreadReference
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ChatOriginalSheetContent(
    reference: ThreadReference,
    colors: Palette,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    chat: ChatModel,
    failure: MutableState<String?>,
    pages: MutableState<List<ShownOriginal>>,
    done: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(Tokens.Space.s5),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        // The title comes first from the first page's artifact title, then from the reference's
        // own title, then falls back to "Original". Because pages.value is read here, the heading
        // can change once the first page lands.
        val title = pages.value.firstOrNull()?.artifact?.get("title")?.string ?: reference.title ?: "Original"
        ChiefText(title, ChiefType.heading.at(18f), colors.text, maxLines = 2)
        reference.handle?.let { handle ->
            SelectionContainer {
                ChiefText(handle, ChiefType.mono.at(11.5f), colors.textSecondary)
            }
        }
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // The ask action shows only when the reference yields a chip. The sheet's done() runs
            // before askAbout, so the sheet closes first.
            ChatContextChip.about(reference)?.let { chip ->
                ChiefButton(
                    onClick = { done(); chat.askAbout(chip) },
                    kind = ButtonKind.SECONDARY,
                    true,
                    label = { ChiefText("Ask about this") },
                )
            }
            ChiefButton(
                onClick = done,
                kind = ButtonKind.QUIET,
                true,
                label = { ChiefText("Done") },
            )
        }
        pages.value.forEach { page ->
            SelectionContainer { OriginalPageContent(page, colors) }
        }
        // The failure note shows alongside any pages already read. Try again reruns loadOriginal
        // from the reference, not loadNextPage.
        failure.value?.let { message ->
            ChatNote(
                message = message,
                tone = NoteTone.WARN,
                action = "Try again",
                onAction = { scope.launch { loadOriginal(reference, chat, loading, failure, pages) } },
            )
        }
        when {
            // Loading is checked first, so Show more stays hidden while a read runs. When neither
            // case holds, nothing shows.
            loading.value -> ChatProgress("Reading the original…")
            pages.value.lastOrNull()?.next != null -> {
                ChiefButton(
                    onClick = { scope.launch { loadNextPage(reference, chat, loading, failure, pages) } },
                    kind = ButtonKind.SECONDARY,
                    true,
                    label = { ChiefText("Show more") },
                )
            }
        }
    }
}
