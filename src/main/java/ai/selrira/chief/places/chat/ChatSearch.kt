package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ChatSearchHit
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
    The find bar over one conversation: it searches the discussion on screen, or the whole
    bound space when toggled, counts the matches and steps through them.
*/
@Composable
internal fun ChatFindBar(chat: ChatModel, thread: ChatThread, close: () -> Unit) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    val account = chat.accountGeneration
    val revision = chat.historySearchRevision
    val online = chat.historyNetworkAvailable
    val incarnation = thread.findIncarnation
    val inSpace = thread.boundSpace != null
    /* Inside a space the find covers either the discussion on screen or the whole space;
       a toggle in the bar switches between them. */
    var wholeSpace by remember(thread.id, thread.discussion, account) {
        mutableStateOf(false)
    }
    // null makes the search span the whole bound space. Outside a space the toggle is ignored.
    val effectiveDiscussion = if (inSpace && wholeSpace) null else thread.discussion
    // A new search object comes with each change of thread, effective discussion, account,
    // revision, network state or incarnation. at, typed and listOpen are keyed on it, so they
    // reset with it.
    val search = remember(
        thread.id,
        effectiveDiscussion,
        account,
        revision,
        online,
        incarnation,
    ) {
        // The thread's find incarnation is a counter (a remember key above), not a saved range's
        // incarnation, so no preview incarnation narrows the saved search.
        ChatMessageSearch(thread.id, effectiveDiscussion, null)
    }
    // Keyed on the account only, so the words survive a scope toggle. The effect below then reruns
    // them against the new search.
    var query by remember(account) { mutableStateOf("") }
    /* Which match the bar is sitting on. -1 means none yet. */
    var at by remember(search) { mutableIntStateOf(-1) }
    /* Set by a keystroke, so the search waits out the typing and only a new query jumps to
       its first hit. */
    var typed by remember(search) { mutableStateOf(false) }
    /* Whether the list of matching messages is open. */
    var listOpen by remember(search) { mutableStateOf(false) }

    /* Opens a hit where it lives: inside its thread, in its own discussion, or in place. */
    suspend fun revealHit(hit: ChatSearchHit) {
        // A thread is opened only when both the root and the message id are UUIDs and a space is
        // known. Anything else falls through to the cases below.
        val root = hit.threadRootId?.takeIf { ChatApi.isUuid(it) }
        val space = hit.spaceId ?: thread.boundSpace
        if (root != null && space != null && ChatApi.isUuid(hit.messageId)) {
            chat.openThreadInMain(space, thread.id, root, hit.messageId)
            return
        }
        // Only a hit from a different discussion leaves the screen. One from this discussion is
        // revealed in place.
        if (space != null && hit.discussionId != null && hit.discussionId != thread.discussion) {
            chat.openSearchHit(hit)
            return
        }
        thread.reveal(hit.messageId)
    }

    /* One match older (1) or newer (-1). Stepping past the last loaded hit loads the next
       page first; the step is dropped when the query or the search changed meanwhile. */
    suspend fun step(direction: Int) {
        pre(direction == 1 || direction == -1) { "one match older or newer" }
        val words = query
        // Only a step to an older match can fetch the next page, and only when the bar sits on the
        // last loaded hit.
        if (direction > 0 && at + 1 >= search.hits.size && search.next != null) {
            search.run(chat, words, true)
        }
        // Both the page load above and the caller may suspend. The search, query, account,
        // revision, network state or incarnation captured here may no longer be current, so the
        // step is dropped rather than moving a stale position.
        if (search.hits.isEmpty() || words != query || effectiveDiscussion != search.discussionId ||
            chat.accountGeneration != account || chat.historySearchRevision != revision ||
            chat.historyNetworkAvailable != online || thread.findIncarnation != incarnation
        ) return
        // Starting from -1, stepping older lands on 0. A step past either end stays on the end
        // hit. With 5 hits and no next page, at 4 stays 4.
        at = (at + direction).coerceIn(0, search.hits.size - 1)
        revealHit(search.hits[at])
    }

    LaunchedEffect(Unit) { focus.requestFocus() }
    /* A new query starts at the first hit; with more than one hit the list opens instead. */
    LaunchedEffect(search, query) {
        at = -1
        listOpen = false
        if (query.isBlank()) return@LaunchedEffect
        // Only typing waits. A new search from a scope toggle or a network change runs at once. A
        // keystroke during the wait restarts this effect, which cancels the pending run.
        if (typed) delay(300)
        search.run(chat, query)
        // More than one hit opens the list instead of jumping. A single hit is jumped to only
        // after typing, and only if no arrow has moved the position during the run.
        if (search.hits.size > 1) {
            listOpen = true
            typed = false
        } else if (typed) {
            typed = false
            if (at < 0 && search.hits.isNotEmpty()) {
                step(1)
            }
        }
    }
    Column(Modifier.fillMaxWidth().background(colors.surface)) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = Tokens.Space.s3, vertical = Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
        ) {
            ChiefIconView(ChiefIcon.SEARCH, colors.textMuted, Tokens.Size.iconSmall)
            ChiefField(
                value = query,
                onValueChange = { words ->
                    /* Every keystroke drops the old hits and the position. */
                    search.clear()
                    typed = true
                    query = words.take(200)
                    at = -1
                },
                placeholder = "Find in this conversation",
                modifier = Modifier.weight(1f).focusRequester(focus),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    scope.launch {
                        // Pressing search first runs the search when there are no hits, then steps
                        // older. step does nothing if the run still finds none.
                        if (search.hits.isEmpty()) search.run(chat, query)
                        listOpen = false
                        step(1)
                    }
                }),
                style = ChiefType.ui.at(13.5f),
            )
            if (query.isNotEmpty()) {
                Box(
                    Modifier.size(Tokens.Size.target)
                        .clickable(role = Role.Button) { query = ""; search.clear(); at = -1; listOpen = false }
                        .semantics { contentDescription = "Clear search" },
                    contentAlignment = Alignment.Center,
                ) { ChiefIconView(ChiefIcon.CLOSE, colors.textMuted, 14.dp) }
            }
            Box(
                Modifier.size(Tokens.Size.target).clickable(role = Role.Button) { close() }
                    .semantics { contentDescription = "Close find" },
                contentAlignment = Alignment.Center,
            ) { ChiefIconView(ChiefIcon.CLOSE, colors.textSecondary, 16.dp) }
        }
        /* The scope toggle, the count and the arrows, on a line beneath the words. The list
           toggle only shows when there are hits. */
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = Tokens.Space.s3, end = Tokens.Space.s2, bottom = Tokens.Space.s1),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
        ) {
            if (inSpace) {
                val scopeLabel = when {
                    wholeSpace -> "Whole space"
                    thread.discussion == "main" -> "Main chat"
                    else -> "This discussion"
                }
                ChiefButton(
                    onClick = { wholeSpace = !wholeSpace },
                    kind = if (wholeSpace) ButtonKind.SECONDARY else ButtonKind.QUIET,
                    enabled = true,
                ) { ButtonText(scopeLabel) }
            }
            ChiefText(
                findCount(search, query, at),
                ChiefType.small,
                if (search.state is ChatMessageSearch.LoadState.Failed) colors.danger else colors.textMuted,
                Modifier.weight(1f),
                maxLines = 1,
            )
            if (search.hits.isNotEmpty()) {
                Box(
                    Modifier.size(Tokens.Size.target)
                        .clip(RoundedCornerShape(Tokens.Radius.sm))
                        .background(if (listOpen) colors.accentSoft else colors.surface)
                        .clickable(role = Role.Button) { listOpen = !listOpen }
                        .semantics {
                            contentDescription = if (listOpen) "Hide matching messages"
                            else "Show matching messages"
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    ChiefIconView(
                        ChiefIcon.LIST,
                        if (listOpen) colors.accent else colors.textSecondary,
                        16.dp,
                    )
                }
            }
            Box(
                Modifier.size(Tokens.Size.target)
                    .clickable(enabled = search.hits.isNotEmpty(), role = Role.Button) {
                        listOpen = false
                        scope.launch { step(1) }
                    }
                    .semantics { contentDescription = "Older match" },
                contentAlignment = Alignment.Center,
            ) { ChiefIconView(ChiefIcon.CHEVRON, colors.textSecondary, 14.dp, modifier = Modifier.rotate(-90f)) }
            Box(
                Modifier.size(Tokens.Size.target)
                    .clickable(enabled = at > 0, role = Role.Button) {
                        listOpen = false
                        scope.launch { step(-1) }
                    }
                    .semantics { contentDescription = "Newer match" },
                contentAlignment = Alignment.Center,
            ) { ChiefIconView(ChiefIcon.CHEVRON, colors.textSecondary, 14.dp, modifier = Modifier.rotate(90f)) }
        }
        /* Every match, in a list bounded on screen that scrolls itself. `Load more` fetches
           the next page while there is one. */
        if (listOpen && search.hits.isNotEmpty()) {
            Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 260.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
            ) {
                search.hits.forEachIndexed { index, hit ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(if (index == at) colors.accentSoft else colors.surface)
                            /* Jumping from here runs the same reveal the arrows run. */
                            .clickable(role = Role.Button) {
                                // The position is set before the reveal, so the count and the
                                // highlighted row follow the chosen hit.
                                at = index
                                listOpen = false
                                scope.launch {
                                    revealHit(hit)
                                }
                            }
                            .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s2)
                            .semantics { contentDescription = "${hit.who}: ${hit.snippet}" },
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            text = markedSnippet(hit),
                            style = ChiefType.ui.at(13.5f).text,
                            color = colors.text,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        ChiefText(
                            findHitSubline(chat, hit, thread.boundSpace, wholeSpace, thread.discussion),
                            ChiefType.small,
                            colors.textMuted,
                            maxLines = 1,
                        )
                    }
                    Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
                }
                if (search.next != null) {
                    Box(
                        Modifier.fillMaxWidth().padding(vertical = Tokens.Space.s2),
                        contentAlignment = Alignment.Center,
                    ) {
                        ChiefButton(
                            onClick = { scope.launch { search.run(chat, query, true) } },
                            kind = ButtonKind.QUIET,
                            enabled = true,
                        ) { ButtonText("Load more") }
                    }
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(colors.line))
    }
}

/* Where each hit sits, in words: who and when, and in a bound space whether it came from a
   thread or from another discussion, named by its title when that is known. */
private fun findHitSubline(
    model: ChatModel,
    hit: ChatSearchHit,
    boundSpace: String?,
    wholeSpace: Boolean,
    discussion: String?,
): String {
    val on = hit.at?.let {
        " · ${DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(it)}"
    } ?: ""
    val where = when {
        // A thread hit is labelled as such even when it comes from another discussion.
        hit.threadRootId != null -> " · In thread"
        /* A hit from another discussion of the bound space, or any discussion but main when
           the find spans the whole space. */
        boundSpace != null && hit.discussionId != null && hit.discussionId != "main" && (wholeSpace || hit.discussionId != discussion) ->
            " · ${model.spaces.discussions[boundSpace]?.discussions?.firstOrNull { it.id == hit.discussionId }?.title?.let { "# $it" } ?: "Discussion"}"
        else -> ""
    }
    return ("${hit.who}$on$where").also {
        // The check holds only if the hit has a sender name or a date.
        check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "who and when" }
    }
}

/* The hit with its matches on the soft accent background.

   The highlights are code-point positions, so they are mapped onto UTF-16 indices instead
   of being used directly: an emoji is two chars here and one code point there. */
@Composable
internal fun markedSnippet(hit: ChatSearchHit): AnnotatedString {
    val colors = Chief.colors
    val text = hit.snippet
    // offsets[k] is the UTF-16 index where code point k starts, with one extra entry for
    // text.length. For "a😀b" there are 3 code points and offsets is [0, 1, 3, 4], so a highlight
    // 1..1 covers substring(1, 3), the whole emoji.
    val offsets = IntArray(text.codePointCount(0, text.length) + 1)
    var i = 0
    var c = 0
    while (i < text.length) {
        offsets[c++] = i
        val cp = text.codePointAt(i)
        i += Character.charCount(cp)
    }
    offsets[c] = i
    val annotated = buildAnnotatedString {
        var from = 0
        for (h in hit.highlights) {
            /* A highlight the text cannot back, or one overlapping the previous, is skipped;
               its words still show, unmarked. */
            if (h.first < from || h.last >= offsets.size - 1) continue
            append(text.substring(offsets[from], offsets[h.first]))
            withStyle(SpanStyle(background = colors.accentSoft)) {
                append(text.substring(offsets[h.first], offsets[h.last + 1]))
            }
            from = h.last + 1
        }
        // Adds the text after the last mark, or the whole snippet when nothing was marked.
        append(text.substring(offsets[from]))
    }
    check(ContractKind.POSTCONDITION, annotated.text == text) { "the hit's exact words" }
    return annotated
}

/** "who · where · when" for a hit in the message search sheet. */
internal fun subline(model: ChatModel, hit: ChatSearchHit): String {
    val where =
        hit.spaceId?.let { model.spaces.name(it) }
            ?: model.title(hit.conversationId)
    val on =
        hit.at?.let {
            " · ${
                DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(it)
            }"
        } ?: ""
    return ("${hit.who} · $where$on").also {
        check(ContractKind.POSTCONDITION, it.isNotEmpty()) { "who, where and when" }
    }
}

/* The count line of the find bar: an error, progress, the position among the hits, or how
   many there are. */
private fun findCount(search: ChatMessageSearch, query: String, at: Int): String {
    if (query.isBlank()) return ""
    val state = search.state
    // Order matters here. A failure shows first, and "Searching…" shows only while no hits are
    // loaded, so paging keeps the current count on screen.
    if (state is ChatMessageSearch.LoadState.Failed) return state.words
    if (state is ChatMessageSearch.LoadState.Loading && search.hits.isEmpty()) return "Searching\u2026"
    if (search.savedOnly) {
        return when {
            search.hits.isEmpty() -> "No saved matches"
            // at is -1 until a match is chosen, so the bounds check falls back to the plain count.
            at >= 0 && at < search.hits.size -> "${at + 1} of ${search.hits.size} saved"
            else -> "${search.hits.size} saved matches"
        }
    }
    if (state is ChatMessageSearch.LoadState.Loaded && search.hits.isEmpty()) return "No matches"
    val total = search.total
    return when {
        // With a known total of 42 and at 0 this reads "1 of 42". Without a total, 20 hits and at
        // 3 read "4 of 20+".
        total != null && at >= 0 && at < search.hits.size -> "${at + 1} of $total"
        total != null -> "$total matching"
        search.hits.isNotEmpty() ->
            if (at >= 0 && at < search.hits.size) "${at + 1} of ${search.hits.size}+"
            else "${search.hits.size} found"
        else -> ""
    }
}

/**
    Search across the account's messages, in a bottom sheet.
*/
@Composable
internal fun ChatSearchSheet(chat: ChatModel, initialQuery: String, done: () -> Unit) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // The words reset to the initial query when the account changes.
    val query = remember(chat.accountGeneration) { mutableStateOf(initialQuery) }
    // A new account or revision starts an empty search. The effect below then reruns the current
    // words on it.
    val search = remember(chat.accountGeneration, chat.historySearchRevision) { ChatMessageSearch() }
    val pending = remember { mutableStateOf<Job?>(null) }
    // A change in network availability reruns the same words, so results reflect the new state.
    LaunchedEffect(search, chat.historyNetworkAvailable) {
        if (query.value.isNotEmpty()) {
            search.run(chat, query.value)
        }
    }
    ModalBottomSheet(
        onDismissRequest = done,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.bg,
    ) {
        ChatSearchSheetContent(search, chat, scope, query, done, colors, pending)
    }
}
