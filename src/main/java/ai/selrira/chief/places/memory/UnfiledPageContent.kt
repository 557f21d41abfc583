/*
 * Builds the unfiled-sessions page from the state held in ProjectsModel: a back button, a heading
 * with a count line, an optional note about the last file-all result, and then a body chosen by
 * the sessions load state. Everything is read from the model during composition, and every button
 * calls back into the model. Only the request for older sessions is launched in the given
 * coroutine scope, because it runs as a coroutine.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The unfiled sessions page's body, laid out inside a memory column.
 */
@Composable
internal fun ColumnScope.UnfiledPageContent(
    model: ProjectsModel,
    scope: CoroutineScope,
    colors: Palette,
) {
    run {
        MemoryBackButton(
            "Projects",
            back = { model.back() },
        )
        // The load state is copied into a local val so that the `is MemoryLoad.Loaded` branch
        // below can smart-cast it and read `sessions.loaded`.
        val sessions = model.sessions
        val loaded = sessions.value
        Column(
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(
                text = "Unfiled sessions",
                type = ChiefType.title,
                color = colors.text,
                modifier = Modifier.semantics { heading() },
            )
            // Sessions marked keptOut are not counted. A null list counts as zero, so no count
            // line is shown. For example, three loaded sessions with one kept out give 2. The flag
            // passed alongside is true when a cursor says more pages can be read.
            val unfiledCount = loaded.orEmpty().count { !it.keptOut }
            if (unfiledCount > 0) {
                ChiefText(
                    text = ProjectWords.unfiledWords(
                        UnfiledCount(unfiledCount, model.sessionsCursor != null),
                    ) + ".",
                    type = ChiefType.small,
                    color = colors.textSecondary,
                )
            }
        }

        // A whole report gets the plain tone with a check icon. Any other report gets the warning
        // tone with an alert icon. Dismiss clears it through dismissFileAll.
        model.fileAllReport?.let { report ->
            MemoryNote(ProjectWords.fileAllWords(report),
                if (report.whole) MemoryNoteTone.PLAIN else MemoryNoteTone.WARN,
                if (report.whole) ChiefIcon.CHECK else ChiefIcon.ALERT,
                "Dismiss") { model.dismissFileAll() }
        }

        when (sessions) {
            MemoryLoad.Idle, MemoryLoad.Loading ->
                MemoryLoadingRow("Reading your unfiled sessions…")

            is MemoryLoad.Failed ->
                MemoryNote("Your unfiled sessions couldn't be read.", MemoryNoteTone.WARN, ChiefIcon.ALERT,
                    "Try again") { model.refresh() }

            is MemoryLoad.Loaded -> {
                // This covers a re-read that failed while the earlier sessions stay on screen, and
                // it offers a retry.
                ReadAgainFailed(model.sessionsFailure, "the sessions as shown before") { model.refresh() }
                // If the model names no filing targets, the tracked projects are used instead, as
                // id and title pairs. A list that hasn't loaded yet gives no targets.
                val projects = model.unfiledProjects.ifEmpty {
                    // Filing targets only: tracked projects that have a page.
                    model.list.value?.tracked
                        ?.filter { it.hasPage }?.map { it.id to it.title }
                        ?: emptyList()
                }
                if (sessions.loaded.isEmpty()) {
                    CardWords(
                        ProjectWords.emptyPage(
                            model.sessionsCursor != null, model.sessionsPaged,
                            "Every session of yours is filed under a project.",
                            "No older unfiled sessions.",
                        ),
                    )
                } else {
                    for (group in model.unfiledGroups(sessions.loaded)) {
                        // Keying each card by folder and keptOut keeps its composed state tied to
                        // that group when groups are added or removed.
                        key(group.folder, group.keptOut) {
                            UnfiledGroupCard(model, group, projects)
                        }
                    }
                }
                // While older pages are being read, show progress; otherwise
                // offer the next page when there is one.
                if (model.unfiledWalking) {
                    MemoryLoadingRow("Reading older sessions…")
                } else if (model.sessionsCursor != null) {
                    // The button is disabled while the busy set holds "more-sessions", so a second
                    // tap can't start an overlapping read.
                    ChiefButton(
                        onClick = { scope.launch { model.moreSessions() } },
                        kind = ButtonKind.SECONDARY,
                        true,
                        enabled = !model.busy.contains("more-sessions"),
                    ) { MoreSessionsLabel(model) }
                }
            }
        }
        Box(Modifier.height(FLASH_ROOM))
    }
}
