/*
 * Renders the memory screens as Compose UI: a row of chips for picking a search kind, a page
 * listing one source's originals, a page listing agent-written views, and the row composables each
 * page uses. Both pages read their whole state from MemoryModel: the load state, the next-page
 * cursor, the in-flight paging flag, the search query and any action failure. Each user action
 * launches a suspend helper or model.open in the CoroutineScope the caller passes in, so the pages
 * themselves hold no state. Rows are clickable only when their record carries a handle.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.BrowseEntry
import ai.selrira.chief.client.places.ChiefInstant
import ai.selrira.chief.client.places.MemoryViewSummary
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceIconView
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.ManageChip
import ai.selrira.chief.theme.ManageChips
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Chips for choosing which kind of record a memory search looks for.
 */
@Composable
internal fun MemorySearchKindPicker(chosen: MemorySearchKind, choose: (MemorySearchKind) -> Unit) {
    // Builds one chip per MemorySearchKind entry, in enum order, and marks as selected the one
    // equal to chosen; a click only reports the entry through choose, so the caller must feed the
    // new value back in as chosen before the selection moves.
    ManageChips(
        chips =
            MemorySearchKind.entries.map { entry ->
                ManageChip(
                    title = entry.title,
                    selected = entry == chosen,
                    onClick = { choose(entry) },
                )
            }
    )
}

/**
 * One source's originals, newest first, with a button for the next page.
 */
@Composable
internal fun MemoryBrowsePage(
    model: MemoryModel,
    summary: MemorySourceSummary,
    scope: CoroutineScope,
) {
    val c = Chief.colors
    MemoryColumn {
        // Back navigation is delegated entirely to the model.
        MemoryBackButton(back = model::back)
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Eyebrow("Originals")
            // The source label carries heading semantics so screen readers can jump to it as the
            // page title.
            ChiefText(
                summary.label,
                type = ChiefType.title,
                color = c.text,
                modifier = Modifier.semantics { heading() },
            )
            // The count phrase comes from MemoryCounts, given summary.originals and both word
            // forms, and the fixed sentence is appended after it.
            ChiefText(
                "${
                    MemoryCounts.of(
                        count = summary.originals,
                        singular = "original",
                        plural = "originals",
                    )
                } in your memory. Newest first, as Chief lists them.",
                type = ChiefType.small,
                color = c.textSecondary,
            )
        }
        // Idle and Loading share the loading row, so the page shows progress rather than an empty
        // list before the first fetch begins. Failed shows the error message, and its retry reruns
        // browseSummary for this same summary.
        when (val loading = model.browsing) {
            MemoryLoad.Idle,
            MemoryLoad.Loading -> MemoryLoadingRow("Reading its originals…")
            is MemoryLoad.Failed ->
                MemoryNote(
                    text = loading.error.message,
                    tone = MemoryNoteTone.WARN,
                    icon = ChiefIcon.ALERT,
                    actionLabel = "Try again",
                    onAction = { scope.launch { browseSummary(model, summary) } },
                )
            is MemoryLoad.Loaded ->
                if (loading.loaded.isEmpty()) {
                    // A loaded but empty list gets its own message, which tells the user the
                    // source has no originals, as distinct from a failed fetch.
                    ChiefText(
                        "Chief has no originals from this source yet.",
                        type = ChiefType.small,
                        color = c.textSecondary,
                    )
                } else {
                    // The click lambda opens the entry only when it has a handle; for entries
                    // without one the row is disabled anyway, so the null branch simply does
                    // nothing.
                    ManageList(items = loading.loaded) { entry ->
                        BrowseRow(entry, onClick = { entry.handle?.let { h -> scope.launch { model.open(h) } } })
                    }
                }
        }
        // The next-page button appears only while the model holds a browse cursor. It is disabled
        // while browsingMore is true, so a second tap cannot start an overlapping fetch before the
        // first one finishes.
        if (model.browseCursor != null) {
            ChiefButton(
                { scope.launch { moreOriginals(model) } },
                ButtonKind.SECONDARY,
                true,
                enabled = !model.browsingMore,
            ) {
                MoreOriginalsLabel(model)
            }
        }
        // An action failure is shown below the list whatever the load state is, and it stays until
        // dismissFailure clears it from the model.
        model.actionFailure?.let { failure ->
            MemoryNote(
                text = failure.message,
                tone = MemoryNoteTone.WARN,
                icon = ChiefIcon.ALERT,
                actionLabel = "Dismiss",
                onAction = model::dismissFailure,
            )
        }
    }
}

/**
 * Draws one original as a row at least 52dp tall: the source icon, the name in up to two lines, an
 * optional path line and the day it was recorded. The row is clickable only when the entry has a
 * handle, with a spoken click label and the button role for accessibility.
 */
@Composable
private fun BrowseRow(entry: BrowseEntry, onClick: () -> Unit) {
    val c = Chief.colors
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .heightIn(min = 52.dp)
                .clickable(
                    enabled = entry.handle != null,
                    onClickLabel = "Opens the original",
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(horizontal = Tokens.Space.s4, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When sourceType is null, the icon lookup falls back to the "memory" type.
        PlaceIconView(
            icon = MemorySources.icon(entry.sourceType ?: "memory"),
            color = c.textMuted,
            size = Tokens.Size.iconSmall,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(entry.name, type = ChiefType.ui, color = c.text, maxLines = 2)
            // The path line is skipped when it is null, empty or just repeats the name. For
            // example, a path equal to the name shows no second line. Otherwise it is shown in
            // monospace, cut to one line with an ellipsis.
            entry.path
                ?.takeIf { it.isNotEmpty() && it != entry.name }
                ?.let {
                    Text(
                        text = it,
                        style = ChiefType.mono.at(12f).text,
                        color = c.textMuted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
        }
        // The date is drawn only when ChiefInstant.parse returns a value, so an unparseable
        // timestamp just leaves the date column empty.
        ChiefInstant.parse(entry.at)?.let { at ->
            ChiefText(
                text = MemoryDates.day(at),
                type = ChiefType.mono.at(12f),
                color = c.textMuted,
                maxLines = 1,
            )
        }
    }
}

/**
 * The views your agents wrote, searchable, with a button for the next page.
 */
@Composable
internal fun MemoryViewsPage(model: MemoryModel, scope: CoroutineScope) {
    val c = Chief.colors
    MemoryColumn {
        MemoryBackButton(back = model::back)
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Same header layout as the originals page, but with a fixed title instead of a source
            // label.
            Eyebrow("Memory")
            ChiefText(
                "Views",
                type = ChiefType.title,
                color = c.text,
                modifier = Modifier.semantics { heading() },
            )
            ChiefText(
                "What your agents wrote about the people, projects and threads in your memory. " +
                    "These are their words, not yours. Open one to read it exactly.",
                type = ChiefType.small,
                color = c.textSecondary,
            )
        }

        // The arguments, in order, are the current query, an edit callback writing back to the
        // model, a submit that launches findViews and a clear action.
        MemorySearchField(
            model.viewQuery,
            { model.viewQuery = it },
            { scope.launch { findViews(model) } },
            {
                // The query is emptied before the reload is launched, so by the time
                // findViewsReload starts, the model already holds the blank query.
                model.viewQuery = ""
                scope.launch { findViewsReload(model) }
            },
        )

        // The load states are handled as on the originals page, except that retry goes through
        // findViewsRetry.
        when (val loading = model.viewList) {
            MemoryLoad.Idle,
            MemoryLoad.Loading -> MemoryLoadingRow("Reading your views…")
            is MemoryLoad.Failed ->
                MemoryNote(
                    text = loading.error.message,
                    tone = MemoryNoteTone.WARN,
                    icon = ChiefIcon.ALERT,
                    actionLabel = "Try again",
                    onAction = { scope.launch { findViewsRetry(model) } },
                )
            is MemoryLoad.Loaded ->
                if (loading.loaded.isEmpty()) {
                    // The empty message depends on the query in the search field: a blank query
                    // means no views exist yet, while any other text means the search found
                    // nothing.
                    ChiefText(
                        text =
                            if (model.viewQuery.isBlank())
                                "No views yet. Your agents write them as they come to know the people and projects in your memory."
                            else "No view holds those words.",
                        type = ChiefType.small,
                        color = c.textSecondary,
                    )
                } else {
                    ManageList(items = loading.loaded) { summary ->
                        MemoryViewRow(summary, onClick = { summary.handle?.let { h -> scope.launch { model.open(h) } } })
                    }
                }
        }
        // Paging follows the originals page: the button appears only while a views cursor exists
        // and is disabled while viewsMore is true.
        if (model.viewsCursor != null) {
            ChiefButton(
                { scope.launch { moreViews(model) } },
                ButtonKind.SECONDARY,
                true,
                enabled = !model.viewsMore,
            ) {
                // The label switches to a progress wording while the next page is being read.
                ButtonText(if (model.viewsMore) "Reading more…" else "More views")
            }
        }
        model.actionFailure?.let { failure ->
            MemoryNote(
                text = failure.message,
                tone = MemoryNoteTone.WARN,
                icon = ChiefIcon.ALERT,
                actionLabel = "Dismiss",
                onAction = model::dismissFailure,
            )
        }
    }
}

/**
 * Draws one view as a clickable column, enabled only when it has a handle. It shows a header with
 * the purpose and publish day, the body capped at six lines, a row of state markers, and then
 * lines for review coverage, pending inputs, waiting status and the next review day, each shown
 * only when its data is present.
 */
@Composable
private fun MemoryViewRow(summary: MemoryViewSummary, onClick: () -> Unit) {
    val c = Chief.colors
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .clickable(
                    enabled = summary.handle != null,
                    onClickLabel = "Opens the view",
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(horizontal = Tokens.Space.s4, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            PlaceIconView(
                icon = PlaceIcon.of(ChiefIcon.MEMORY),
                color = c.textMuted,
                size = Tokens.Size.iconSmall,
            )
            // The purpose label takes the row's spare width through its weight, so the date stays
            // at the end of the row.
            ChiefText(
                text = MemoryViewWords.purpose(summary.purpose),
                type = ChiefType.uiStrong.at(13f),
                color = c.textSecondary,
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
            ChiefInstant.parse(summary.publishedAt)?.let { at ->
                ChiefText(
                    text = MemoryDates.day(at),
                    type = ChiefType.mono.at(12f),
                    color = c.textMuted,
                    maxLines = 1,
                )
            }
        }
        val body = summary.body
        // A null body and an empty body both read as not written yet.
        if (body.isNullOrEmpty()) {
            ChiefText("Not written yet.", type = ChiefType.small, color = c.textMuted)
        } else {
            ChiefText(text = body, type = ChiefType.quote, color = c.text, maxLines = 6)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // freshness returns either a pair of arguments for StatePill or null, and null shows
            // no pill.
            MemoryViewWords.freshness(summary.freshness)?.let { freshness ->
                StatePill(freshness.first, freshness.second)
            }
            if (summary.workOpen) {
                StateWord("Review requested", emphasized = true)
            }
            // A count of zero hides the line entirely instead of showing a zero count.
            if (summary.originals > 0) {
                ChiefText(
                    "Rests on " +
                        MemoryCounts.of(
                            summary.originals,
                            singular = "original",
                            plural = "originals",
                        ),
                    type = ChiefType.small,
                    color = c.textMuted,
                )
            }
            // This weighted empty Box takes the leftover width of the row, so the markers stay
            // packed at the start.
            Box(Modifier.weight(1f))
        }
        // Coverage is chosen in order: reviewedInputs, when present, gives the reviewed count,
        // even if that count is zero. Without it, a non-null version gives the not-recorded line.
        // With neither, no coverage line appears.
        summary.reviewedInputs?.let { reviewed ->
            ChiefText(
                text =
                    "Reviewed " +
                        MemoryCounts.of(
                            reviewed.toInt(),
                            singular = "input",
                            plural = "inputs",
                        ),
                type = ChiefType.small,
                color = c.textMuted,
            )
        } ?: summary.version?.let {
            // A version without reported coverage reads as unknown, not as zero.
            ChiefText(
                text = "Review coverage not recorded.",
                type = ChiefType.small,
                color = c.textMuted,
            )
        }
        // Pending inputs show only when the converted count is above zero. For example, 3 reads as
        // the count phrase for 3 recorded inputs followed by "pending", while 0 or null shows
        // nothing.
        summary.pendingInputs?.takeIf { it.toInt() > 0 }?.let { pending ->
            ChiefText(
                text =
                    "${
                        MemoryCounts.of(
                            pending.toInt(),
                            singular = "recorded input",
                            plural = "recorded inputs",
                        )
                    } pending",
                type = ChiefType.small,
                color = c.textMuted,
            )
        }
        // This flag adds a line only when it is true; there is no text for the false case.
        if (summary.waitsForResponse) {
            ChiefText(
                text = "Waiting for a linked response.",
                type = ChiefType.small,
                color = c.textMuted,
            )
        }
        // The next review line appears only when nextReviewAt parses, and it uses the same day
        // format as the publish date.
        ChiefInstant.parse(summary.nextReviewAt)?.let { next ->
            ChiefText(
                text = "Next review opportunity: ${MemoryDates.day(next)}",
                type = ChiefType.small,
                color = c.textMuted,
            )
        }
    }
}
