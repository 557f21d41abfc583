package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.ProjectKeys
import ai.selrira.chief.client.places.ProjectShareReview
import ai.selrira.chief.client.places.ProjectShareSpace
import ai.selrira.chief.client.places.ProjectSharingApi
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.failed
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.EmptyAction
import ai.selrira.chief.theme.ManageEmptyLine
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Share a project with a space.
 *
 * The first step lists the spaces to choose from, or makes a new one. Once a space is
 * chosen, the sheet shows what it could read and lets the person share or decline.
 */
@Composable
fun ShareProjectSheet(
    api: ProjectSharingApi,
    projectKey: String,
    projectName: String,
    close: () -> Unit,
) {
    // The project key must pass ProjectKeys.isKey and the name must be non-empty before any state
    // is remembered or any call is made.
    pre(ProjectKeys.isKey(projectKey) && projectName.isNotEmpty()) { "a project by its id and name" }
    val c = Chief.colors
    val scope = rememberCoroutineScope()

    // Every piece of state below is remembered under projectKey, so a different project starts
    // from fresh values. Here null means the list is not loaded yet, while an empty list means it
    // loaded with no spaces; the chooser's when branch relies on this difference.
    val spaces = remember(projectKey) { mutableStateOf<List<ProjectShareSpace>?>(null) }
    // Null shows the chooser sheet and non-null shows the confirm sheet for that space, so setting
    // it to null is how Back returns to the list.
    val chosen = remember(projectKey) { mutableStateOf<ProjectShareSpace?>(null) }
    // Stays null while the chosen space is being prepared or after preparing failed; once set, it
    // shows what would be shared and enables Share and Not now.
    val review = remember(projectKey) { mutableStateOf<ProjectShareReview?>(null) }
    // One key per space, reused whenever the same space is prepared again.
    val keys = remember(projectKey) { mutableStateMapOf<String, String>() }
    // One session id for every new space made from this sheet.
    val sessionId = remember(projectKey) { UUID.randomUUID().toString() }
    // Allows one request at a time. Each action returns early while it is true, and the buttons
    // are disabled, so a second tap cannot start a parallel call.
    val busy = remember(projectKey) { mutableStateOf(false) }
    // Holds the error shown at the top of either sheet. Each action clears it before starting, so
    // an old error never sits beside a new attempt.
    val note = remember(projectKey) { mutableStateOf<String?>(null) }
    // Set only after a successful share. It switches the confirm sheet to its finished state and
    // hides Back.
    val done = remember(projectKey) { mutableStateOf<String?>(null) }
    // Toggled by the Sharing details row and closed again by pick, so a new space's review opens
    // collapsed.
    val detailsOpen = remember(projectKey) { mutableStateOf(false) }

    // Fetches the spaces only while none are loaded. If the effect runs again after a load, or
    // after newSpace has filled the list, it does nothing.
    LaunchedEffect(projectKey) {
        if (spaces.value == null) {
            try {
                // Captured before the call so that the catch blocks can check whether this
                // coroutine is still active after a failure or cancellation.
                val context = currentCoroutineContext()
                try {
                    try {
                        spaces.value = api.choices()
                    } catch (error: Throwable) {
                        // For failures that Boundary.fails accepts, the generic message is shown
                        // only while the context is active. A failure while setting the note is
                        // swallowed only if Boundary.contains accepts it.
                        if (Boundary.fails(error)) {
                            try {
                                if (context.isActive) note.value = ChiefError.wentWrong().message
                            } catch (inner: Throwable) {
                                if (!Boundary.contains(inner)) throw inner
                            }
                        }
                        // Rethrown so the outer handlers sort it: a ChiefError's own message,
                        // cancellation passed on, anything else to failed.
                        throw error
                    }
                } catch (error: CancellationException) {
                    // Still active means the sheet is still shown, so say something went wrong.
                    if (context.isActive) {
                        try {
                            note.value = ChiefError.wentWrong().message
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw error
                }
            } catch (error: ChiefError) {
                // Overwrites the generic message the inner catch may have set, so a ChiefError's
                // own wording is what the person sees.
                note.value = error.message
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                failed(error)
            }
        }
    }

    // Prepares the share with a space, using that space's key.
    fun prepare(space: ProjectShareSpace) {
        if (busy.value) return
        busy.value = true
        note.value = null
        // getOrPut keeps one key per space id. The first prepare of a space stores "project:" plus
        // a random UUID, and a retry or a later re-pick of the same space sends that same key.
        val key = keys.getOrPut(space.id) { "project:${UUID.randomUUID()}" }
        scope.launch {
            try {
                val fetched = api.prepare(projectKey, space.id, key)
                // The reply is kept only if this space is still the chosen one; otherwise it is
                // dropped, so a late answer cannot put one space's review under another space's
                // title.
                if (chosen.value?.id == space.id) review.value = fetched
            } catch (error: ChiefError) {
                note.value = error.message
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // The generic message is shown only for failures Boundary.fails accepts and only
                // while the coroutine is active; the error then goes to failed either way.
                if (Boundary.fails(error) && isActive) note.value = ChiefError.wentWrong().message
                failed(error)
            } finally {
                // Runs on success, error and cancellation alike, so the sheet never stays locked.
                busy.value = false
            }
        }
    }

    fun pick(space: ProjectShareSpace) {
        // Checked here as well as in prepare so that a blocked tap does not change the chosen
        // space or clear its review.
        if (busy.value) return
        chosen.value = space
        review.value = null
        note.value = null
        detailsOpen.value = false
        prepare(space)
        // Checks afterwards that the chosen space is the one just picked.
        post(chosen.value?.id == space.id) { "the space chosen" }
    }

    fun newSpace() {
        if (busy.value) return
        busy.value = true
        note.value = null
        scope.launch {
            var made: ProjectShareSpace? = null
            try {
                // Every space made from this sheet sends the same sessionId, remembered once per
                // projectKey.
                made = api.newSpace(projectName, sessionId)
                // The new space goes first, and a list that never loaded counts as empty, so the
                // new space still appears.
                spaces.value = listOf(made) + (spaces.value ?: emptyList())
            } catch (error: ChiefError) {
                note.value = error.message
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (Boundary.fails(error) && isActive) note.value = ChiefError.wentWrong().message
                failed(error)
            } finally {
                // Must clear busy before the pick below, because pick returns at once while busy
                // is true and the new space would then never be prepared.
                busy.value = false
            }
            // made is still null after any error, and cancellation is rethrown before this line,
            // so only a space that was really made gets picked.
            made?.let { pick(it) }
        }
    }

    fun decide(kept: ProjectShareReview, share: Boolean) {
        // The chosen space's name is needed for the success wording, so with nothing chosen there
        // is nothing to decide.
        val space = chosen.value ?: return
        if (busy.value) return
        busy.value = true
        note.value = null
        scope.launch {
            try {
                val status = api.decide(kept, share)
                // Sharing shows a finished message built from the review's project name, the space
                // name and the returned status. Declining closes the sheet without a message.
                if (share) done.value = ShareProjectWords.shared(kept.projectName, space.name, status) else close()
            } catch (error: ChiefError) {
                note.value = error.message
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (Boundary.fails(error) && isActive) note.value = ChiefError.wentWrong().message
                failed(error)
            } finally {
                busy.value = false
            }
        }
    }

    val space = chosen.value
    if (space == null) {
        ChiefSheet(
            title = ShareProjectWords.chooseTitle(projectName),
            subtitle = "Its people can ask how the work is going",
            onDismiss = close,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s5),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                horizontalAlignment = Alignment.Start,
            ) {
                note.value?.let {
                    MemoryNote(text = it, tone = MemoryNoteTone.BAD, icon = ChiefIcon.ALERT)
                }
                val list = spaces.value
                when {
                    // The spinner shows only while loading without an error. After a failed load
                    // the list stays null, and only the note remains.
                    list == null -> if (note.value == null) Spinner()
                    // A loaded but empty list offers New space through the empty line instead of a
                    // list.
                    list.isEmpty() -> ManageEmptyLine(
                        words = "No spaces yet. Make one to share this project with the people you work with.",
                        action = EmptyAction(
                            title = "New space",
                            kind = ButtonKind.SECONDARY,
                            icon = ChiefIcon.PLUS,
                            perform = { newSpace() },
                        ),
                    )
                    else -> {
                        // The last row is the way to a space that does not exist yet.
                        ManageList(list + listOf<ProjectShareSpace?>(null), { it?.id ?: "new" }) {
                                // The extra null item is the New space button, keyed "new" so it
                                // cannot clash with a space id.
                                item ->
                            if (item == null) {
                                ChiefButton(
                                    onClick = { newSpace() },
                                    kind = ButtonKind.SECONDARY,
                                    fullWidth = true,
                                    enabled = !busy.value,
                                ) {
                                    ChiefText("New space", ChiefType.ui, Chief.colors.textSecondary)
                                }
                            } else {
                                ChiefButton(
                                    onClick = { pick(item) },
                                    kind = ButtonKind.QUIET,
                                    fullWidth = true,
                                    enabled = !busy.value,
                                ) {
                                    ChiefText(item.name, ChiefType.ui, Chief.colors.textSecondary)
                                }
                            }
                        }
                    }
                }
            }
        }
    } else {
        val current = review.value
        // Uses the passed name until the review arrives, then the review's own project name.
        val project = current?.projectName ?: projectName
        ChiefSheet(
            title = ShareProjectWords.confirmTitle(project, space.name),
            subtitle = "Everyone in it, and anyone who joins, guests too, can ask Chief about it",
            onDismiss = close,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s5),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                horizontalAlignment = Alignment.Start,
            ) {
                // Hidden once the share is done, so a finished share cannot go back to the
                // chooser. Back keeps the keys map, so picking the same space again reuses its
                // key.
                if (done.value == null) {
                    ChiefButton(
                        onClick = {
                            chosen.value = null
                            review.value = null
                            note.value = null
                        },
                        kind = ButtonKind.QUIET,
                        compact = true,
                        enabled = !busy.value,
                    ) {
                        ChiefText("Back", ChiefType.ui, c.textSecondary)
                    }
                }

                note.value?.let {
                    // With no review yet, the error came from preparing, so Try again runs prepare
                    // for this space. With a review, the error came from decide, and the Share and
                    // Not now buttons stay available to retry.
                    if (current == null) {
                        MemoryNote(it, MemoryNoteTone.BAD, ChiefIcon.ALERT, "Try again") { prepare(space) }
                    } else {
                        MemoryNote(text = it, tone = MemoryNoteTone.BAD, icon = ChiefIcon.ALERT)
                    }
                }

                val finished = done.value
                // Order matters: the finished state wins over the review, and the spinner shows
                // only when there is neither a review nor an error.
                when {
                    finished != null -> {
                        MemoryNote(text = finished, tone = MemoryNoteTone.INFO, icon = ChiefIcon.CHECK_CIRCLE)
                        ChiefButton(
                            onClick = close,
                            kind = ButtonKind.PRIMARY,
                            fullWidth = true,
                        ) {
                            ChiefText("Done", ChiefType.ui, Chief.colors.textSecondary)
                        }
                    }
                    current != null -> {
                        ManageSection("What they can read") { ShareReviewShares(current) }
                        // The whole row toggles the details, and its height is at least the target
                        // size so the tap area stays usable.
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .heightIn(min = Tokens.Size.target)
                                .clickable(role = Role.Button) { detailsOpen.value = !detailsOpen.value },
                            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ChiefText("Sharing details", ChiefType.ui, c.textSecondary, Modifier.weight(1f))
                            ChiefIconView(
                                if (detailsOpen.value) ChiefIcon.EXPAND else ChiefIcon.CHEVRON,
                                c.textMuted,
                                Tokens.Size.iconSmall,
                            )
                        }
                        if (detailsOpen.value) {
                            // ShareProjectWords builds these lines from the current review; they
                            // are shown only while the details are open.
                            for (line in ShareProjectWords.detailLines(current)) {
                                ChiefText(line, ChiefType.small, c.textSecondary)
                            }
                        }
                        ChiefButton(
                            onClick = { decide(current, true) },
                            kind = ButtonKind.PRIMARY,
                            fullWidth = true,
                            enabled = !busy.value,
                        ) {
                            ChiefText("Share", ChiefType.ui, Chief.colors.textSecondary)
                        }
                        ChiefButton(
                            onClick = { decide(current, false) },
                            kind = ButtonKind.QUIET,
                            fullWidth = true,
                            enabled = !busy.value,
                        ) {
                            ChiefText("Not now", ChiefType.ui, Chief.colors.textSecondary)
                        }
                        ChiefText("Read-only · stop sharing any time", ChiefType.small, c.textMuted, Modifier.fillMaxWidth())
                    }
                    note.value == null -> Row(
                        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Spinner()
                        ChiefText("Getting it ready to share…", ChiefType.small, c.textSecondary)
                    }
                }
            }
        }
    }
}

/** What sharing includes (its code, what Chief knows of it) and what stays private. */
@Composable
private fun ShareReviewShares(kept: ProjectShareReview) {
    // The three indexes stand for three fixed rows: the code, what Chief knows, and what stays
    // private. The else branch draws index 2.
    ManageList(listOf(0, 1, 2)) { index ->
        when (index) {
            0 -> ManageRow("Its code", ShareProjectWords.codeLine(kept), leading = { Glyph(ChiefIcon.GIT, size = 32.dp) })
            1 -> ManageRow(
                ShareProjectWords.knows(kept.projectName),
                "From your sources · private notes left out",
                leading = { Glyph(ChiefIcon.MEMORY, size = 32.dp) },
            )
            else -> ManageRow(
                "Your sessions and secrets",
                "Never shared · .env files, keys, credentials",
                leading = { Glyph(ChiefIcon.LOCK, size = 32.dp) },
            )
        }
    }
}
