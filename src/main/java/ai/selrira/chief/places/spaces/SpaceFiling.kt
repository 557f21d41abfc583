package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.BurstRow
import ai.selrira.chief.client.places.FilingIds
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.chat.ChatAttention
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.places.filing.FilingChooserSheet
import ai.selrira.chief.places.filing.FilingCheckRow
import ai.selrira.chief.places.filing.FilingModel
import ai.selrira.chief.places.filing.FilingWords
import ai.selrira.chief.places.filing.SpaceFilingState
import ai.selrira.chief.places.filing.SpaceProjectsChoice
import ai.selrira.chief.shell.LocalOpenProjects
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.SheetPrimary
import ai.selrira.chief.theme.Tokens.Space

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import kotlinx.coroutines.launch

/** The Space-filing line: the filing outcome of a read Space, or the
 *  Projects-unavailable state, in the shared filing vocabulary ([FilingWords]).
 *  Null when there is nothing to say. */
fun spaceFilingLine(state: SpaceFilingState?): String? =
    when (state) {
        is SpaceFilingState.Read ->
            FilingWords.named(state.filing.named, state.projects.map { it.id to it.name })
        SpaceFilingState.Unavailable -> "Projects are unavailable right now."
        // An absent filing and a missing state both give no line.
        SpaceFilingState.Absent, null -> null
    }

/**
 * Change the Space's Projects, as a ChiefSheet. A multi-pick over the tracked
 * Projects; Save is enabled only on a real change ([SpaceProjectsChoice.changed])
 * and while no save is running. A failed save shows its problem and keeps the
 * sheet open.
 */
@Composable
fun SpaceFilingSheet(spaces: SpacesModel, space: String, read: SpaceFilingState.Read, close: () -> Unit) {
    // Callers must pass a Space ID, not any other filing ID.
    pre(FilingIds.isSpace(space)) { "a Space by its ULID" }
    val colors = Chief.colors
    val openProjects = LocalOpenProjects.current
    // These states are keyed by space, so a different Space starts fresh. A new read for the same
    // Space does not reset the picks.
    var choice by remember(space) {
        mutableStateOf(
            SpaceProjectsChoice.of(
                tracked = read.projects.map { it.id },
                named = read.filing.named,
                mode = read.filing.mode,
            ),
        )
    }
    var saving by remember(space) { mutableStateOf(false) }
    var problem by remember(space) { mutableStateOf<String?>(null) }
    ChiefSheet(
        title = "Projects this Space is for",
        subtitle = "Only you see these",
        onDismiss = close,
        primary = SheetPrimary("Save", enabled = choice.changed && !saving, onClick = {
            val chosen = choice.ticked
            saving = true
            problem = null
            spaces.scope.launch {
                // Only a failure of the save itself gets the generic problem line.
                var saved = false
                try {
                    spaces.saveSpaceProjects(space, chosen)
                    saved = true
                    close()
                } catch (e: ChiefError) {
                    // A ChiefError carries its own message and keeps the sheet open for another
                    // try.
                    problem = e.message
                } catch (e: Throwable) {
                    // A failure after the save succeeded (from close()) leaves no problem line.
                    // Every non-ChiefError is rethrown, so cancellation and other failures still
                    // reach the scope.
                    if (!saved) problem = ChiefError.wentWrong().message
                    throw e
                } finally {
                    // Runs on success, failure and cancellation alike, so Save is never left
                    // disabled.
                    saving = false
                }
            }
        }),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = Space.s5),
            verticalArrangement = Arrangement.spacedBy(Space.s1),
        ) {
            if (read.projects.isEmpty()) {
                ChiefText("You track no projects yet.", ChiefType.ui, colors.text)
                ChiefButton(
                    onClick = { close(); openProjects() },
                    kind = ButtonKind.SECONDARY,
                    compact = true,
                    modifier = Modifier.padding(top = Space.s2),
                ) { ChiefText("Track one", ChiefType.small) }
            } else {
                for (project in read.projects) {
                    // Rows are disabled while saving, so the ticks cannot drift from what is being
                    // saved.
                    FilingCheckRow(project.name, project.id in choice.ticked, enabled = !saving) {
                        choice = choice.tick(project.id)
                    }
                }
                // Sits under the rows only. An empty list shows the prompt to track one instead.
                ChiefText(choice.line, ChiefType.small, colors.textSecondary, Modifier.padding(top = Space.s2))
            }
            problem?.let {
                ChatNote(it, NoteTone.BAD, modifier = Modifier.padding(top = Space.s2))
            }
        }
    }
}

/**
 * The Space-filing correction chooser, backed by the live projects snapshot;
 * nothing while the projects are not loaded. A correction in words goes
 * through [FilingModel.corrected].
 */
@Composable
fun SpaceFilingChooser(spaces: SpacesModel, burst: BurstRow, close: () -> Unit) {
    val filing = spaces.filing
    // Renders nothing until the projects snapshot has loaded.
    val projects = filing.projects ?: return
    FilingChooserSheet(
        burst = burst,
        projects = projects,
        scope = spaces.scope,
        send = filing::move,
        close = close,
        done = { words -> spaces.scope.launch { filing.corrected(burst.conversationId, words) } },
    )
}

/** The filing notice for this conversation as chat attention, dismissed with
 *  "Done". Nothing when there is no notice for this thread. */
fun filingAttention(filing: FilingModel, conversationId: String?): List<ChatAttention> {
    // With no conversation ID, nothing matches, not even a notice whose own ID is null.
    val notice = filing.notice?.takeIf { conversationId != null && it.conversationId == conversationId }
        ?: return emptyList()
    // The fixed id means at most one filing notice is shown per thread.
    return listOf(
        ChatAttention(
            id = "filing-notice",
            kind = ChatAttention.Kind.NOTE,
            text = notice.words,
            actionLabel = "Done",
            onAction = { filing.dismissNotice() },
            quiet = true,
        ),
    )
}
