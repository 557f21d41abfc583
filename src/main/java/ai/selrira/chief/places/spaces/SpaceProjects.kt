package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.places.SpaceProjectCode
import ai.selrira.chief.client.places.SpaceProjectSourcePage
import ai.selrira.chief.client.string
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import ai.selrira.chief.client.places.isProjectCodeHandle
import ai.selrira.chief.guard.ModalBottomSheet
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.SpaceProjectCodeEntry
import ai.selrira.chief.contract.failed
import ai.selrira.chief.contract.pre
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import android.content.ActivityNotFoundException
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CoroutineScope

/*
 * Validates shared project and source records and renders a Compose panel for browsing what has
 * been shared with a Space. The panel keeps one set of state, keyed on the Space, that decides
 * between three things: the project list (no project chosen), a project's source list, a folder
 * listing, or a single source page. Every button launches a coroutine that resets any needed state
 * and then calls read with the project, an optional handle and an optional cursor. A folder trail
 * in folders records how the user descended, and the Back buttons use it to climb back up. Links
 * from the model open through the platform URI handler, and failures land in failure, which shows
 * as a warning note.
 */
/** Checks that a shared project's metadata is well-formed before it is used. */
fun projectMetadata(item: JsonElement): Boolean {
    // Missing fields become empty strings, so a record without an id fails the pattern below
    // rather than throwing.
    val identity = item["id"].string.orEmpty()
    val name = item["name"].string.orEmpty()
    val contributor = item["contributor"].string.orEmpty()
    val description = item["description"].string.orEmpty()
    val revision = item["revision"].string.orEmpty()
    // The id must be hex in 8-4-4-4-12 groups, in either case, and revision must be exactly 64
    // lowercase hex characters. The name is measured in code points, so 200 emoji (400 UTF-16
    // chars) still pass. The contributor is measured in chars, and the description may be empty.
    // youContribute must be present as a boolean.
    return Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
    ).matches(identity) &&
        name.isNotBlank() && name.codePointCount(0, name.length) <= 200 &&
        contributor.isNotBlank() && contributor.length <= 200 &&
        description.codePointCount(0, description.length) <= 1000 &&
        item["youContribute"].bool != null &&
        revision.matches(Regex("^[a-f0-9]{64}$"))
}

/** Checks that a shared source has a usable handle and a title of bounded length. */
fun sourceMetadata(item: JsonElement): Boolean {
    // A handle needs 1 to 600 chars. The title may be missing or empty, since orEmpty turns it
    // into a length of 0.
    val handle = item["handle"].string.orEmpty()
    val title = item["title"].string.orEmpty()
    return handle.isNotBlank() && handle.length <= 600 && title.length <= 200
}

/**
 * Lists the projects shared with a Space and lets a participant browse the
 * sources and folders of an opened project.
 */
@Composable
fun SpaceProjectsPanel(model: ChatModel, space: String, onBack: () -> Unit, onFinished: () -> Unit) {
    val palette = Chief.colors
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Every state holder is keyed on space, so switching to another Space discards the open
    // project, the trail, the cursor and any failure instead of showing stale context.
    var project by remember(space) { mutableStateOf<JsonElement?>(null) }
    var rows by remember(space) { mutableStateOf(listOf<JsonElement>()) }
    var reading by remember(space) { mutableStateOf<Reading>(Reading.Sources) }
    var folders by remember(space) { mutableStateOf(listOf<CodeStep>()) }
    var folder by remember(space) { mutableStateOf<SpaceProjectCode?>(null) }
    var page by remember(space) { mutableStateOf<SpaceProjectSourcePage?>(null) }
    var codeAccess by remember(space) { mutableStateOf<String?>(null) }
    var notes by remember(space) { mutableStateOf(listOf<String>()) }
    var overview by remember(space) { mutableStateOf<String?>(null) }
    var message by remember(space) { mutableStateOf<String?>(null) }
    var cursor by remember(space) { mutableStateOf<String?>(null) }
    var partial by remember(space) { mutableStateOf(false) }
    var loading by remember(space) { mutableStateOf(false) }
    var generation by remember(space) { mutableStateOf(0) }
    var failure by remember(space) { mutableStateOf<String?>(null) }

    // Loads the project list (no project), one project with its overview, notes and a page of its
    // sources (a project, no handle), a code folder (a project code handle) or one page of a
    // source (any other handle). A counter makes only the newest read write its results.
    suspend fun read(row: JsonElement?, handle: String? = null, next: String? = null) {
        val mine = ++generation
        loading = true
        failure = null
        page = null
        folder = null
        overview = null
        message = null
        cursor = null
        partial = false
        // Only a first page of the list or project view clears the rows and notes. Cursor pages
        // and single-source reads leave them in place.
        if (next == null && handle == null) {
            rows = emptyList()
            codeAccess = null
            notes = emptyList()
        }
        // Set once the read has finished or its failure has been reported.
        var settled = false
        try {
            val projectId = row?.get("id").string
            if (projectId == null) {
                val listed = model.spaces.projectRead("chief_space_projects", space, cursor = next)
                if (generation != mine) return
                val list = listed["projects"].array ?: throw ChiefError.unreadable("shared projects")
                // A page with more than 50 rows, or any row failing projectMetadata, is rejected
                // whole, so a partly valid page is never shown.
                if (list.size > 50 || !list.all { projectMetadata(it) }) throw ChiefError.unreadable("shared project metadata")
                project = null
                reading = Reading.Sources
                folders = emptyList()
                rows = if (next != null) (rows + list).distinctBy { it["id"].string } else list
                cursor = listed["cursor"].string
                partial = listed["coverage"]["partial"].bool == true
            } else if (handle == null) {
                reading = Reading.Sources
                folders = emptyList()
                val detail = model.spaces.projectRead("chief_space_project", space, projectId)
                if (generation != mine) return
                val sources = model.spaces.projectRead("chief_space_project_sources", space, projectId, next)
                if (generation != mine) return
                // Both reads have to describe the same project scope.
                if (detail["basis"]["scopeHash"] != sources["basis"]["scopeHash"]) {
                    throw ChiefError(
                        ChiefError.Code.CONFLICT,
                        "Project context changed while loading. Refresh to read it again.",
                    )
                }
                if (detail["project"]["id"].string != projectId || !projectMetadata(detail["project"] ?: JsonNull)) {
                    throw ChiefError.unreadable("shared project")
                }
                val list = sources["sources"].array ?: throw ChiefError.unreadable("shared project sources")
                if (list.size > 50 || !list.all { sourceMetadata(it) }) throw ChiefError.unreadable("shared source references")
                val (access, said) = SpaceProjectCode.notes(sources)
                project = detail["project"]
                // Source rows are deduplicated by handle rather than id.
                rows = if (next != null) (rows + list).distinctBy { it["handle"].string } else list
                // Notes come from the first page only.
                if (next == null) {
                    codeAccess = access
                    notes = said
                }
                // Any state other than "shared" shows a notice instead of the body.
                if (detail["overview"]["state"].string != "shared") {
                    message = detail["overview"]["message"].string
                        ?: "The overview is being prepared. Shared sources remain available."
                } else {
                    val body = detail["overview"]["body"].string ?: throw ChiefError.unreadable("project overview")
                    if (body.codePointCount(0, body.length) > 128000) throw ChiefError.unreadable("bounded project overview")
                    overview = body
                }
                cursor = sources["cursor"].string
                partial = sources["coverage"]["partial"].bool == true
            } else if (isProjectCodeHandle(handle)) {
                reading = Reading.Folder(handle)
                val listing = model.spaces.projectCode(space, projectId, handle)
                if (generation != mine) return
                project = row
                folder = listing
            } else {
                // Reading is switched before the await, so the panel shows the source view while
                // it loads.
                reading = Reading.Source(handle)
                val shown = model.spaces.projectSource(space, projectId, handle, next)
                if (generation != mine) return
                project = row
                page = shown
                cursor = shown.cursor
            }
            settled = true
        } catch (caught: ChiefError) {
            settled = true
            // A failure from a stale read changes nothing.
            if (generation == mine) {
                if (handle == null) rows = emptyList()
                page = null
                folder = null
                overview = null
                failure = caught.message
            }
        } catch (caught: CancellationException) {
            throw caught
        } catch (caught: Throwable) {
            failed(caught)
        } finally {
            // Only the current read clears loading, so a stale read cannot end a newer one.
            if (generation == mine) {
                loading = false
                if (!settled) failure = ChiefError.wentWrong().message
            }
        }
    }

    // Runs again whenever space changes, loading the project list for the new Space with no
    // project selected.
    LaunchedEffect(space) {
        read(null)
    }

    // The height cap plus verticalScroll keeps long source pages scrollable inside a bounded panel
    // of 400 to 900 dp.
    Column(
        Modifier.fillMaxWidth().heightIn(min = 400.dp, max = 900.dp)
            .verticalScroll(rememberScrollState()).padding(Space.s4),
        verticalArrangement = Arrangement.spacedBy(Space.s3),
    ) {
        ChiefText("Projects in this Space", ChiefType.heading, color = palette.text)
        failure?.let { ChatNote(it, NoteTone.WARN) }
        if (loading) ChatProgress("Reading shared context…")

        if (project == null) {
            ChiefText(
                "Everyone here reads only what contributors have shared with this Space.",
                ChiefType.small, color = palette.textSecondary,
            )
            // The empty-state text is held back while loading, after a failure, or when the result
            // is partial, because an incomplete list does not prove that nothing was shared.
            if (rows.isEmpty() && !loading && failure == null && !partial)
                ChiefText("No projects have been shared here yet.", ChiefType.body, color = palette.text)
            rows.forEach { row ->
                ChiefButton({ scope.launch { read(row) } }, kind = ButtonKind.SECONDARY) {
                    Column {
                        Text(row["name"].string ?: "Shared project")
                        Text("Shared by ${row["contributor"].string.orEmpty()}")
                    }
                }
            }
            ChiefButton({
                scope.launch {
                    // On success the returned link opens externally. On failure only the error
                    // message is kept for the warning note.
                    openProjectPage(model.spaces, uriHandler, "/spaces/$space/projects") { failure = it }
                }
            }, ButtonKind.PRIMARY, true) { Text("Share a project") }
        } else {
            ChiefText(project?.get("name").string ?: "Shared project", ChiefType.subheading,
                color = palette.text)
            ChiefText("Shared by ${project?.get("contributor").string.orEmpty()}",
                ChiefType.small, color = palette.textSecondary)
            ChiefButton({
                // Without an id the button does nothing, so a malformed project cannot trigger a
                // request.
                val id = project?.get("id").string
                if (id != null) scope.launch {
                    // Success calls onFinished before onBack, closing the panel and returning to
                    // the chat where the question was posted.
                    askAboutSpaceProject(model, space, project).fold(
                        onSuccess = { onFinished(); onBack() },
                        onFailure = { failure = it.message },
                    )
                }
            }, ButtonKind.SECONDARY, true) { Text("Ask Chief about this project") }
            // Binding reading to opened gives a stable value for the smart casts in each branch.
            when (val opened = reading) {
                Reading.Sources -> {
                    overview?.let { text ->
                        SelectionContainer { ChiefText(text, ChiefType.body, color = palette.text) }
                    }
                    message?.let { ChatNote(it) }
                    codeAccess?.let { ChiefText(it, ChiefType.small, color = palette.textSecondary) }
                    notes.forEach { ChatNote(it) }
                    rows.forEach { row ->
                        ChiefButton({
                            scope.launch {
                                // Opening a source from the top list starts a fresh trail, so a
                                // Back label never refers to folders from an earlier visit.
                                folders = emptyList()
                                read(project, row["handle"].string)
                            }
                        }, kind = ButtonKind.SECONDARY) {
                            Column {
                                Text(row["title"].string ?: "Shared source")
                                sourceKind(row)?.let { Text(it) }
                            }
                        }
                    }
                    // The hint depends on the cursor: with a next page, the user is told to
                    // continue, otherwise to ask the contributor.
                    if (rows.isEmpty() && !loading && failure == null)
                        ChiefText("No sources appear in this page. ${if (cursor != null) "Continue to the next page." else "Ask the contributor if more context is needed."}", ChiefType.body, color = palette.text)
                    ChiefButton({
                        val id = project?.get("id").string
                        if (id != null) scope.launch {
                            askAboutSpaceProject(model, space, project).fold(
                                onSuccess = { onFinished(); onBack() },
                                onFailure = { failure = it.message },
                            )
                        }
                    }, ButtonKind.SECONDARY, true) { Text("Ask Chief about these sources") }
                    // Only a participant whose record says they contribute sees the link for
                    // managing their share.
                    if (project?.get("youContribute").bool == true) {
                        ChiefButton({
                            val id = project?.get("id").string
                            if (id != null) scope.launch {
                                openProjectPage(model.spaces, uriHandler, "/spaces/$space/projects/$id/manage") { failure = it }
                            }
                        }, ButtonKind.QUIET, true) { Text("Manage what you share") }
                    }
                }
                is Reading.Folder -> folder?.let { loaded ->
                    if (loaded.listed) {
                        // An empty path means the repository root, for example "The top of app". A
                        // path such as "src" reads "src/ of app".
                        val place = if (loaded.path.isEmpty()) "The top" else "${loaded.path}/"
                        ChiefText("$place of ${loaded.repository}, read live on " +
                            (loaded.machine ?: "its owner’s machine") +
                            ", uncommitted work included · Chief keeps no copy",
                            ChiefType.small, color = palette.textSecondary)
                        loaded.entries.forEach { entry ->
                            val target = entry.handle
                            // An entry without a handle is shown as plain text because there is
                            // nothing to open.
                            if (target == null) ChiefText(entry.name, ChiefType.body, color = palette.text)
                            else ChiefButton({
                                scope.launch {
                                    // Only folders extend the trail. Opening a file leaves the
                                    // trail unchanged, so Back from the file returns to the folder
                                    // that listed it.
                                    if (entry.isFolder) folders = folders + CodeStep(handle = target, name = entry.name)
                                    read(project, target)
                                }
                            }, ButtonKind.SECONDARY, true) {
                                    Text(if (entry.isFolder) "${entry.name}/" else entry.name) }
                        }
                        // A truncated listing is flagged so the user knows entries are missing
                        // rather than absent.
                        if (loaded.truncated)
                            ChiefText("This folder has more entries than one listing shows.", ChiefType.small, color = palette.textSecondary)
                    } else loaded.message?.let { ChatNote(it) }
                }
                is Reading.Source -> page?.let { shown ->
                    if (shown.found) {
                        // The machine:path line is shown only when both parts are known, and it is
                        // selectable so it can be copied.
                        if (shown.path != null && shown.machine != null) SelectionContainer {
                            ChiefText("${shown.machine}:${shown.path}", ChiefType.small, color = palette.textSecondary)
                        }
                        // A known machine means the text was read live. A null machine means the
                        // source is held by Chief and access is checked per page.
                        ChiefText(shown.machine?.let { "Read live on $it · Chief keeps no copy" }
                            ?: "Chief-held source · current access checked on every page",
                            ChiefType.small, color = palette.textSecondary)
                        shown.version?.let { ChiefText("Source version $it", ChiefType.small, color = palette.textSecondary) }
                        SelectionContainer { ChiefText(shown.text, ChiefType.mono, color = palette.text) }
                    } else {
                        ChatNote(shown.message ?: "This source could not be read.")
                        // When the failure is a changed source, the same handle can be read again
                        // to fetch its current version. The button is disabled while a read is
                        // running.
                        if (shown.changed) ChiefButton({
                            scope.launch { read(project, shown.handle) }
                        }, ButtonKind.SECONDARY, true, enabled = !loading) { Text("Load the current version") }
                    }
                }
            }
            if (reading != Reading.Sources) {
                // In a folder the trail ends with that folder, so its parent is second from last.
                // With the trail [src, lib] inside lib, Back names src. In a source the last step
                // is the containing folder. A trail of size 0 or 1 in a folder gives no Back
                // button, because getOrNull returns null.
                val step = when (reading) {
                    is Reading.Folder -> folders.getOrNull(folders.size - 2)
                    is Reading.Source -> folders.lastOrNull()
                    Reading.Sources -> null
                }
                step?.let { back ->
                    ChiefButton({
                        scope.launch {
                            // In a folder the last step is the folder itself, so it is dropped first.
                            val trail = if (reading is Reading.Folder) folders.dropLast(1) else folders
                            folders = trail
                            // An empty trail gives a null handle, which reads the project's
                            // top-level sources again.
                            read(project, trail.lastOrNull()?.handle)
                        }
                    }, ButtonKind.SECONDARY, true, enabled = !loading) { Text("Back to ${back.name}") }
                }
                ChiefButton({
                    scope.launch {
                        // The trail is cleared first so the Back button does not reappear over the
                        // full source list.
                        folders = emptyList()
                        read(project)
                    }
                }, ButtonKind.SECONDARY, true, enabled = !loading) { Text("All shared sources") }
            }
        }
        // partial stays visible across all views so no listing is taken as a complete inventory.
        if (partial)
            ChatNote("Some shared context is unavailable or more pages remain. This is not a complete inventory.")
        // A cursor inside a source page continues that same handle. Elsewhere the handle is null,
        // so the next page of the current listing is read.
        cursor?.let { next ->
            val source = reading as? Reading.Source
            ChiefButton({ scope.launch { read(project, source?.handle, next) } },
                ButtonKind.SECONDARY, true, enabled = !loading) {
                Text(if (source != null) "Continue reading" else "Read next page")
            }
        }
        // Refresh re-reads the open project from its top level, or the project list when project
        // is null. The label turns to "Try again" after a failure.
        ChiefButton({ scope.launch { read(project) } }, ButtonKind.QUIET, true, enabled = !loading) {
            Text(if (failure != null) "Try again" else "Refresh")
        }
        if (project != null)
            // Passing null leaves the project and returns to the Space's project list.
            ChiefButton({ scope.launch { read(null) } }, ButtonKind.QUIET, true, enabled = !loading) {
                Text("Projects in this Space")
            }
        // Done only calls onFinished and triggers no read.
        ChiefButton(onFinished, ButtonKind.QUIET, true) { Text("Done") }
    }
}

/*
 * Shows the space projects panel in a full-height bottom sheet that calls close on dismissal, and
 * builds a one-line source label for a JSON element.
 */
/** The space projects panel, shown in a fully expanded bottom sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpaceProjectsSheet(
    chat: ChatModel,
    space: String,
    chatShows: () -> Unit = {},
    close: () -> Unit,
) {
    // Skipping the partial state opens the sheet straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        containerColor = Chief.colors.bg,
    ) {
        SpaceProjectsPanel(chat, space, chatShows, close)
    }
}

internal fun sourceKind(element: JsonElement): String? {
    // Only a "code" source whose handle passes isProjectCodeHandle is swapped for a fixed label,
    // and a missing handle is tested as empty.
    val source = if (element.get("source").string == "code") {
        if (isProjectCodeHandle(element.get("handle").string.orEmpty()))
            "Code · read live on its owner’s machine"
        else
            element.get("source").string
    } else {
        element.get("source").string
    }?.takeIf { it.isNotEmpty() }
    val at = element.get("at").string?.takeIf { it.isNotEmpty() }
    // Empty values count as absent, so source "code" with a non-project handle and at "x" gives
    // "code · x", while both absent gives null.
    return when {
        source == null -> at
        at == null -> source
        else -> "$source · $at"
    }
}

/** What the projects panel shows of an open project: its sources, a code folder, or one source. */
sealed interface Reading {
    data object Sources : Reading
    data class Folder(val handle: String) : Reading
    data class Source(val handle: String) : Reading
}

/** Opens one of the space's project pages on the web, signed in; a failure goes to [failure]. */
private suspend fun openProjectPage(spaces: SpacesModel, handler: UriHandler, path: String, failure: (String) -> Unit) {
    try {
        handler.openUri(spaces.pageHandoff(path))
    } catch (caught: ChiefError) {
        failure(caught.message)
    } catch (caught: ActivityNotFoundException) {
        failure("No browser is available to open this page.")
    } catch (caught: IllegalArgumentException) {
        failure("Chief’s link could not be opened.")
    }
}

/**
 * Puts a question about [project] into the space's conversation: the open discussion when it is
 * this space's, else "main". A composer holding something is left as it is, with a notice.
 */
internal suspend fun askAboutSpaceProject(chat: ChatModel, space: String, project: JsonElement?): Result<Unit> {
    val current = project ?: return Result.failure(ChiefError.wentWrong())
    val original = chat.spaces.open?.takeIf { it.space == space } ?: SpaceDiscussionRef(space, "main")
    chat.openSpace(space, original.discussion)
    if (chat.spaces.discussions[space] == null) chat.spaces.loadFrame(space)
    val conversation = chat.spaces.discussions[space]?.conversationId ?: chat.spaces.row(space)?.conversationId
    // Stops if the open space or discussion changed while loading, so the words never land in
    // a thread the user has left.
    if (conversation == null || chat.spaces.open != original) {
        return Result.failure(ChiefError(ChiefError.Code.CONFLICT, "The Space conversation is unavailable. Try again."))
    }
    val thread = chat.externalSpaceThread(conversation, original.discussion)
    val composer = thread.composer
    if (composer.composerIsEmpty && composer.replyToId == null && composer.mentions.isEmpty()) {
        val name = current["name"].string ?: ""
        val from = current["contributor"].string ?: ""
        composer.writeDraft("About “$name” shared by $from: ")
        composer.setChief(true)
    } else {
        thread.notice = "Your existing draft and context were kept. You can ask about this project here."
    }
    return Result.success(Unit)
}
