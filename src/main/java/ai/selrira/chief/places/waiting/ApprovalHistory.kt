/*
 * Shows a bottom sheet that searches approval history and pages through two lists: approvals, and
 * handled access decisions. The query text, the submitted request, the loaded page and any error
 * are kept as state, and they are reset whenever `api` changes. Each new `HistoryRequest` value
 * relaunches the read. The read clears the old page and error, then stores either the page or the
 * failure message. Following one list's cursor hides the other list until a new search starts from
 * the first page of both.
 */
package ai.selrira.chief.places.waiting

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ApprovalHistoryEntry
import ai.selrira.chief.client.places.ApprovalHistoryPage
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun ApprovalHistorySheet(api: ChiefApi, dismiss: () -> Unit, open: (String) -> Unit) {
    val query = remember(api) { mutableStateOf("") }
    // The request holds the submitted query, the two paging cursors and an attempt counter. The
    // search field edits `query`, and only the Search button copies that text into the request.
    val request = remember(api) { mutableStateOf(HistoryRequest()) }
    val page = remember(api) { mutableStateOf<ApprovalHistoryPage?>(null) }
    val error = remember(api) { mutableStateOf<String?>(null) }
    val current = request.value
    // The effect is keyed on the request value, and `copy` shows it is a data class, so an
    // identical request would not rerun the read. Raising `attempt` makes the value differ, which
    // lets Search and Try again read again with the same query and cursors.
    LaunchedEffect(api, current) {
        // Clearing both values first makes the sheet show progress rather than stale rows while
        // the read runs.
        page.value = null
        error.value = null
        when (val read = placeAttempt {
            api.waiting.approvalHistory(request.value.query, request.value.before, request.value.accessBefore)
        }) {
            is PlaceRead.Got -> page.value = read.got
            is PlaceRead.Failed -> error.value = read.error.message
        }
    }
    ModalBottomSheet(dismiss, rememberModalBottomSheetState(true), containerColor = Chief.colors.bg) {
        Column(Modifier.padding(Tokens.Space.s4), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
            ChiefText("Approval history", ChiefType.body, Chief.colors.text)
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.Top,
            ) {
                ChiefField(
                    query.value,
                    { query.value = it.take(200) },
                    "Search approvals",
                    Modifier.weight(1f),
                )
                ChiefButton(
                    { request.value = HistoryRequest(query = query.value, attempt = request.value.attempt + 1) },
                    ButtonKind.SECONDARY,
                ) {
                    HistoryText("Search")
                }
                ChiefButton(dismiss, ButtonKind.QUIET) { HistoryText("Close") }
            }
            val loaded = page.value
            val failure = error.value
            // A failure takes priority over loading, and rows only appear once a page exists and
            // no error is set.
            when {
                failure != null -> ChatNote(failure, NoteTone.WARN, "Try again", {
                    // Retry keeps the query and both cursors and changes only `attempt`, so the
                    // same page is read again.
                    request.value = request.value.copy(attempt = request.value.attempt + 1)
                })
                loaded == null -> ChatProgress("Reading approval history…")
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
                    // Paging one list hides the other until a fresh search.
                    if (request.value.accessBefore == null) {
                        if (loaded.entries.isEmpty()) item { HistoryText("No approvals match yet.") }
                        items(loaded.entries, key = { it.id }) { entry -> HistoryRow(entry, open) }
                        // `next` is null on the last page, so the button disappears.
                        loaded.next?.let { cursor ->
                            item {
                                // This uses the submitted query, not any unsubmitted text in the
                                // field. Setting `before` leaves `accessBefore` null, so the
                                // access section below is hidden.
                                ChiefButton({ request.value = HistoryRequest(request.value.query, before = cursor) }, ButtonKind.SECONDARY) {
                                    HistoryText("Show older approvals")
                                }
                            }
                        }
                    }
                    if (request.value.before == null) {
                        item { HistoryText("Access handled") }
                        // The page keeps its access list untyped; its rows are history entries.
                        val access = loaded.access?.filterIsInstance<ApprovalHistoryEntry>()
                        when {
                            access == null -> item { PermissionActivityUnavailable() }
                            access.isEmpty() -> item { HistoryText("No access approvals have been handled yet.") }
                            else -> items(access, key = { it.id }) { entry -> HistoryRow(entry, open) }
                        }
                        loaded.nextAccess?.let { cursor ->
                            item {
                                // Setting `accessBefore` leaves `before` null, so only the access
                                // section stays visible.
                                ChiefButton({ request.value = HistoryRequest(request.value.query, accessBefore = cursor) }, ButtonKind.SECONDARY) {
                                    HistoryText("Show older access")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one entry: its title, summary and optional message, then up to two quiet buttons. Each
 * button passes an id to `open`.
 */
@Composable
private fun HistoryRow(entry: ApprovalHistoryEntry, open: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        HistoryText(entry.title)
        ChiefText(entry.summary, ChiefType.small, Chief.colors.textSecondary)
        entry.message?.let { ChiefText(it, ChiefType.small, Chief.colors.textSecondary) }
        Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), verticalAlignment = Alignment.Top) {
            // `review` is destructured into a label and an id, and the label becomes the button
            // text.
            entry.review?.let { (label, id) -> ChiefButton({ open(id) }, ButtonKind.QUIET) { ButtonText(label) } }
            entry.card?.let { id -> ChiefButton({ open(id) }, ButtonKind.QUIET) { HistoryText("Open thread") } }
        }
    }
}

/**
 * Gives headings, notes and button labels in this sheet the same body style and text color.
 */
@Composable
private fun HistoryText(value: String) {
    ChiefText(value, ChiefType.body, Chief.colors.text)
}

/** Said where the access decisions could not be read. */
@Composable
private fun PermissionActivityUnavailable() = HistoryText("Chief access history is unavailable right now.")
