/*
 * Renders the search-in-chats sheet body: a title row with a Done button, a query field, and a
 * result area chosen from the search's load state. Typing stores the capped query in the shared
 * query state, cancels the job held in pending, and launches debouncedChatSearch in the given
 * scope, storing the new job so the next keystroke can cancel it. The result area reads
 * search.state, savedOnly, hits and next, and each hit row closes the sheet through done before
 * handing the hit to chat.openSearchHit. The composable keeps no search state of its own: query
 * and pending are MutableState objects supplied by the caller, so they last only as long as the
 * caller keeps them.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The Search-in-chats sheet body, laid out as one scrolling column.
 */
@Composable
internal fun ChatSearchSheetContent(
    search: ChatMessageSearch,
    chat: ChatModel,
    scope: CoroutineScope,
    query: MutableState<String>,
    done: () -> Unit,
    colors: Palette,
    pending: MutableState<Job?>,
) {
    // The column scrolls so that a long hit list and the Show more button stay reachable inside
    // the sheet, and rememberScrollState keeps the scroll position across recompositions.
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(Tokens.Space.s5),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all free width, which pushes Done to the trailing edge,
            // and heading() lets screen readers jump to it as a heading.
            ChiefText(
                text = "Search in chats",
                type = ChiefType.heading.at(18f),
                color = colors.text,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            ChiefButton(done, ButtonKind.QUIET, true) {
                Text("Done")
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            ChiefIconView(ChiefIcon.SEARCH, colors.textMuted, Tokens.Size.iconSmall)
            // Each keystroke replaces pending with a fresh job, so only the newest search is left
            // running. For example, typing "ab" quickly launches a job for "a", then cancels it
            // and launches one for "ab".
            ChiefField(
                value = query.value,
                onValueChange = {
                    // Queries are capped at 200 characters; a new query cancels the search still running.
                    query.value = it.take(200)
                    pending.value?.cancel()
                    pending.value = scope.launch { debouncedChatSearch(search, chat, query) }
                },
                placeholder = "Search in chats",
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
                style = ChiefType.ui.at(14f),
                modifier = Modifier.weight(1f),
            )
        }
        // The state is read once into a local so the smart casts below, such as loadState.words
        // and the Loaded and Loading checks, all work on the same value.
        when (val loadState = search.state) {
            is ChatMessageSearch.LoadState.Idle -> ChiefText(
                text = "The words said in your chats — with your Chief, with people and in spaces — newest first.",
                type = ChiefType.small,
                color = colors.textSecondary,
            )
            is ChatMessageSearch.LoadState.Failed ->
                ChiefText(
                    text = loadState.words,
                    type = ChiefType.small,
                    color = colors.danger,
                )
            else -> {
                // The saved-only notice appears in every state other than Idle and Failed, above
                // any results and above the empty message.
                if (search.savedOnly) ChiefText(
                    text = "Saved chats on this device only.",
                    type = ChiefType.small,
                    color = colors.textSecondary,
                )
                // The empty message needs both Loaded and no hits. While a search is Loading with
                // no hits yet, only the progress line at the bottom shows. The wording switches on
                // savedOnly.
                if (loadState is ChatMessageSearch.LoadState.Loaded && search.hits.isEmpty())
                    ChiefText(
                        text = if (search.savedOnly) "No matches in saved chats." else "Nothing in your chats says that.",
                        type = ChiefType.small,
                        color = colors.textSecondary,
                    )
                Column(verticalArrangement = Arrangement.Top) {
                    // Hits appear in the order search.hits holds them, and each row is followed by
                    // a hairline divider.
                    for (hit in search.hits) {
                        // The contentDescription gives screen readers "who: snippet" as plain
                        // text, instead of the marked-up snippet shown visually.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(role = Role.Button) {
                                        // The sheet is dismissed first, and the hit is opened
                                        // after that.
                                        done()
                                        chat.openSearchHit(hit)
                                    }
                                    .padding(vertical = Tokens.Space.s3)
                                    .semantics { contentDescription = "${hit.who}: ${hit.snippet}" },
                        ) {
                            // The marked snippet is capped at three lines with an ellipsis, while
                            // the subline below is held to one line.
                            Text(
                                text = markedSnippet(hit),
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                                color = colors.text,
                                style = ChiefType.ui.at(14f).text,
                            )
                            ChiefText(text = subline(chat, hit), type = ChiefType.small, color = colors.textMuted, maxLines = 1)
                        }
                        Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
                    }
                }
                // Show more is offered only while search.next is non-null. It runs runChatSearch
                // with the same search, chat and query.
                if (search.next != null)
                    ChiefButton(
                        { scope.launch { runChatSearch(search, chat, query) } },
                        ButtonKind.QUIET,
                        true,
                    ) {
                        Text("Show more")
                    }
                // The progress line comes after the hits already listed, so earlier results stay
                // visible while the search runs.
                if (loadState is ChatMessageSearch.LoadState.Loading)
                    ChatProgress("Searching your chats…")
            }
        }
    }
}
