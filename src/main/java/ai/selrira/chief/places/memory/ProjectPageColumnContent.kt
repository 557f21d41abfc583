/*
 * Builds one project's page inside a column from the ProjectsModel's state: a header row, then
 * exactly one body picked from the opened project, the read failure and the list value, then a
 * fixed spacer. Opened, list and cause are read once into locals, so the header and every branch
 * see the same values. A tracked project gets its full set of parts, and a set-aside one gets only
 * the State part, which also takes the MemoryModel. The buttons call model.back, model.openEdit
 * and model.refresh.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

/**
 * The column content of one project's page: a header row with the back button and, for a tracked
 * project, an Edit button; below it the read failure, the loading row, the missing-project note,
 * or the opened project with its parts.
 */
@Composable
internal fun ColumnScope.ProjectPageColumnContent(
    model: ProjectsModel,
    scope: CoroutineScope,
    memory: MemoryModel,
    palette: Palette,
) {
    run {
        val opened = model.opened
        val read = model.list
        // A failure carried on the read value takes precedence over model.listFailure, and either
        // one counts as the cause.
        val cause = read.failure ?: model.listFailure
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the back button's box all spare width, which pushes the Edit button
            // to the row's end.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                MemoryBackButton("Projects") { model.back() }
            }
            // Edit appears only when a project is opened and tracked; with no opened project the
            // header holds just the back button.
            if (opened != null && opened.isTracked) {
                // heightIn and widthIn keep the tap area at least Tokens.Size.target on each side
                // even though the label is short.
                Box(
                    Modifier
                        .heightIn(min = Tokens.Size.target)
                        .widthIn(min = Tokens.Size.target)
                        .clickable(
                            role = Role.Button,
                            onClick = { model.openEdit() },
                        ).padding(horizontal = Tokens.Space.s1),
                    contentAlignment = Alignment.Center,
                ) {
                    ChiefText(
                        "Edit",
                        ChiefType.uiStrong,
                        palette.accentText,
                    )
                }
            }
        }
        when {
            // Branch order matters: with no opened project, a failure is checked before loading,
            // so a failed read with no value shows the retry note instead of an endless loading
            // row.
            opened == null && cause != null ->
                MemoryNote(
                    cause.message,
                    MemoryNoteTone.WARN,
                    ChiefIcon.ALERT,
                    actionLabel = "Try again",
                    onAction = { model.refresh() },
                )
            // No cause and no value yet means the read has not finished.
            opened == null && read.value == null ->
                MemoryLoadingRow("Reading this project…")
            // The list was read but holds no opened project.
            opened == null ->
                MemoryNote(
                    "You have no such project.",
                    MemoryNoteTone.WARN,
                    ChiefIcon.ALERT,
                )
            else -> {
                // With an opened project still shown, a later failed reread appears here with its
                // own retry, above the content.
                ReadAgainFailed(
                    model.listFailure,
                    "this project as shown before",
                ) { model.refresh() }
                val tracked = opened.isTracked
                Column(
                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Only set-aside projects get the eyebrow, worded from opened.state.
                    if (!tracked) {
                        Eyebrow(ProjectDisplay.setAsideWord(opened.state))
                    }
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ChiefText(
                            opened.title,
                            ChiefType.title,
                            palette.text,
                            modifier = Modifier.semantics { heading() },
                        )
                        // The description line appears only when description is non-null.
                        opened.description?.let { description ->
                            ChiefText(
                                description,
                                ChiefType.small,
                                palette.textSecondary,
                                modifier = Modifier.padding(top = 5.dp),
                            )
                        }
                    }
                    // Repositories are marked false, folders true.
                    val leaves =
                        opened.repositories.map { repository -> repository to false } +
                            opened.folders.map { folder -> folder to true }
                    // Chips appear only for tracked projects with at least one repository or
                    // folder; for example, two repositories and one folder give three pairs, with
                    // the repositories first.
                    if (tracked && leaves.isNotEmpty()) {
                        Chips(leaves, null)
                    }
                }
                // Tracked projects get the five parts in this order, and any other opened project
                // gets the State part alone.
                if (tracked) {
                    Knows(model, scope)
                    Sessions(model, read.value, opened, scope)
                    SpacesPart(model, opened)
                    PeoplePart(model, opened)
                    SetAsideChoice(model, opened)
                } else {
                    State(model, memory, opened, read.value, scope)
                }
            }
        }
        // FLASH_ROOM of height is kept at the column's end whichever branch ran.
        Box(Modifier.height(FLASH_ROOM))
    }
}
