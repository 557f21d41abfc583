package ai.selrira.chief.places.spaces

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
 * Drives navigation in a space's project panel: opening a platform or a listing entry either lists
 * a code folder or reads an item. The two open functions pick the path, reset or extend the crumb
 * trail, and pass the same Compose states on to the folder lister or to spaceProjectsPanelRead.
 * Each folder listing bumps a shared request counter and applies its result only while the counter
 * still matches, so a slower, older request cannot overwrite a newer one. Cancellation is
 * rethrown, a ChiefError becomes the shown problem, and any other throwable goes to failed.
 */
/**
 * Lists the folder named by handle inside the currently shown source and, on success, retitles the
 * crumb carrying that handle. It returns without touching any state when nothing is shown or the
 * shown source has no string id.
 */
suspend fun spaceProjectsPanelOpenFolder(
    model: ChatModel,
    slug: String,
    shown: MutableState<JsonElement?>,
    shownRequest: MutableState<Int>,
    reading: MutableState<Reading?>,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    sourcePage: MutableState<SpaceProjectSourcePage?>,
    code: MutableState<SpaceProjectCode?>,
    sourceProblem: MutableState<String?>,
    codeProblem: MutableState<String?>,
    memoryProblem: MutableState<String?>,
    memoryBusy: MutableState<Boolean>,
    crumbs: MutableState<List<CodeStep>>,
    handle: String,
) {
    // The handle must be a project code handle; spaceProjectsPanelOpen tests isProjectCodeHandle
    // itself before calling here.
    pre(isProjectCodeHandle(handle)) { "a code folder's handle" }
    val source = shown.value ?: return
    val id = source["id"].string ?: return

    // Start a new navigation and clear what the previous one showed.
    val navigation = ++shownRequest.value
    reading.value = Reading.Folder(handle)
    working.value = true
    problem.value = null
    sourcePage.value = null
    code.value = null
    sourceProblem.value = null
    codeProblem.value = null
    memoryProblem.value = null
    memoryBusy.value = false

    // Stays false when the listing neither finished nor failed with a ChiefError.
    var settled = false
    try {
        val listing = model.spaces.projectCode(slug, id, handle)
        // A newer navigation began while the listing was suspended, so this result is dropped.
        // Example: opening A makes navigation 3 and opening B makes it 4; when A's listing
        // returns, 3 != 4, so A's listing is discarded and B's view stays.
        if (navigation != shownRequest.value) return
        code.value = listing
        // The crumb names the remote's top by the repo, and a folder by its trailing slash.
        if (listing.listed) {
            crumbs.value = crumbs.value.map { step ->
                if (step.handle != handle) {
                    step
                } else {
                    // Only the crumb whose handle matches is retitled. Example: path "src/ui"
                    // gives "src/ui/", while an empty path with repository "docs" gives "the top
                    // of docs".
                    val at =
                        if (listing.path.isEmpty()) "the top of ${listing.repository}"
                        else "${listing.path}/"
                    step.copy(title = at)
                }
            }
        }
        settled = true
    } catch (caught: ChiefError) {
        if (navigation == shownRequest.value) {
            code.value = null
            problem.value = caught.message
        }
        settled = true
    } catch (caught: CancellationException) {
        throw caught
    } catch (caught: Throwable) {
        // settled stays false here, so the finally block shows the generic wentWrong message if
        // this is still the current navigation.
        failed(caught)
    } finally {
        // Only the current navigation may clear working or set a problem, so a stale request never
        // ends the busy state of a newer one.
        if (navigation == shownRequest.value) {
            working.value = false
            if (!settled) problem.value = ChiefError.wentWrong().message
        }
    }
}

/**
 * Opens one entry from a listing: a folder gets a crumb ending in "/" and is listed,
 * anything else is read.
 */
suspend fun spaceProjectsPanelOpen64(
    crumbs: MutableState<List<CodeStep>>,
    model: ChatModel,
    slug: String,
    shown: MutableState<JsonElement?>,
    shownRequest: MutableState<Int>,
    reading: MutableState<Reading?>,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    sourcePage: MutableState<SpaceProjectSourcePage?>,
    code: MutableState<SpaceProjectCode?>,
    sourceProblem: MutableState<String?>,
    codeProblem: MutableState<String?>,
    memoryProblem: MutableState<String?>,
    memoryBusy: MutableState<Boolean>,
    memoryImporting: MutableState<Boolean>,
    memoryReview: MutableState<Boolean>,
    memoryBuckets: MutableState<String?>,
    entry: SpaceProjectCodeEntry,
    entryHandle: String,
) {
    if (entry.isFolder) {
        // The crumb is appended before listing so that spaceProjectsPanelOpenFolder can find it by
        // entryHandle and replace its title with the listing's path.
        crumbs.value = crumbs.value + CodeStep(entryHandle, "${entry.name}/")
        spaceProjectsPanelOpenFolder(model, slug, shown, shownRequest, reading, working, problem, sourcePage, code, sourceProblem, codeProblem, memoryProblem, memoryBusy, crumbs, entryHandle)
    } else {
        // A non-folder is read against the currently shown source, and the crumb trail is left as
        // it is, still ending at the containing folder.
        spaceProjectsPanelRead(model, slug, shown, shownRequest, working, problem, sourcePage, code, sourceProblem, codeProblem, memoryProblem, memoryBusy, memoryImporting, memoryReview, memoryBuckets, reading, crumbs, shown.value, entryHandle, null)
    }
}

/**
 * Opens one projected platform: a code source with a project code handle is listed as a
 * folder, anything else is read.
 */
suspend fun spaceProjectsPanelOpen(
    crumbs: MutableState<List<CodeStep>>,
    model: ChatModel,
    slug: String,
    shown: MutableState<JsonElement?>,
    shownRequest: MutableState<Int>,
    reading: MutableState<Reading?>,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    sourcePage: MutableState<SpaceProjectSourcePage?>,
    code: MutableState<SpaceProjectCode?>,
    sourceProblem: MutableState<String?>,
    codeProblem: MutableState<String?>,
    memoryProblem: MutableState<String?>,
    memoryBusy: MutableState<Boolean>,
    memoryImporting: MutableState<Boolean>,
    memoryReview: MutableState<Boolean>,
    memoryBuckets: MutableState<String?>,
    platform: JsonElement,
) {
    // A platform without a string handle is ignored.
    val handle = platform["handle"].string ?: return
    if (platform["source"].string == "code" && isProjectCodeHandle(handle)) {
        // Opening a platform starts a fresh trail with a single crumb, titled by the platform or
        // "Shared source" when it has no title.
        crumbs.value = listOf(CodeStep(handle, platform["title"].string ?: "Shared source"))
        spaceProjectsPanelOpenFolder(
            model,
            slug,
            shown,
            shownRequest,
            reading,
            working,
            problem,
            sourcePage,
            code,
            sourceProblem,
            codeProblem,
            memoryProblem,
            memoryBusy,
            crumbs,
            handle,
        )
        return
    }
    // Anything that is not a listable code source is read with an empty crumb trail.
    crumbs.value = emptyList()
    spaceProjectsPanelRead(
        model,
        slug,
        shown,
        shownRequest,
        working,
        problem,
        sourcePage,
        code,
        sourceProblem,
        codeProblem,
        memoryProblem,
        memoryBusy,
        memoryImporting,
        memoryReview,
        memoryBuckets,
        reading,
        crumbs,
        shown.value,
        handle,
        null,
    )
}

/*
 * Provides the back, reload, web-review and ask-about-project actions for a Space's projects
 * panel. Back and reload look at the current Reading and pass the shared panel state holders
 * (element, loading, revision, error, busy and failure flags, trail) to openSpaceProjectsFolder or
 * readSpaceProjectsPanel. The trail is a list of CodeStep entries used as a folder stack whose
 * last step names the folder to reopen. The web and conversation actions launch coroutines in the
 * caller's scope and report user-facing failures by writing a message into a String state.
 */
private suspend fun spaceProjectsPanelBack(
    panelReading: MutableState<Reading>,
    trail: MutableState<List<CodeStep>>,
    model: ChatModel,
    spaceID: String,
    panelElement: MutableState<JsonElement?>,
    loading: MutableState<Boolean>,
    revision: MutableState<Int>,
    error: MutableState<String?>,
    shareBusy: MutableState<Boolean>,
    projectBusy: MutableState<Boolean>,
    shareFailure: MutableState<String?>,
    projectFailure: MutableState<String?>,
    shareNotice: MutableState<String?>,
    joinBusy: MutableState<Boolean>,
    joinError: MutableState<String?>,
    tree: MutableState<String?>,
    query: MutableState<String>,
) {
    // The last step is popped only while a folder is shown, so back from a folder opens the step
    // before it, while back from a source reopens the trail's current last step.
    if (spaceProjectsPanelReading(panelReading) is Reading.Folder && spaceProjectsPanelTrail(trail).isNotEmpty()) {
        setSpaceProjectsPanelTrail(trail, spaceProjectsPanelTrail(trail).dropLast(1))
    }
    // With no step left in the trail, control falls through to the top-level sources reading.
    val parent = spaceProjectsPanelTrail(trail).lastOrNull()
    if (parent != null) {
        openSpaceProjectsFolder(
            model, spaceID, panelElement, loading, panelReading, revision, error, shareBusy, projectBusy,
            shareFailure, projectFailure, shareNotice, joinBusy, trail, parent.handle
        )
        return
    }
    // The trail is reset to an empty list before the top-level read, using the panel's current
    // element.
    setSpaceProjectsPanelTrail(trail, emptyList())
    readSpaceProjectsPanel(
        model, spaceID, panelElement, loading, revision, error, shareBusy, projectBusy,
        shareFailure, projectFailure, shareNotice, joinBusy, joinError, tree, query, panelReading, trail,
        spaceProjectsPanelElement(panelElement)
    )
}

private suspend fun spaceProjectsPanelReload(
    panelReading: MutableState<Reading>,
    panelElement: MutableState<JsonElement?>,
    model: ChatModel,
    spaceID: String,
    loading: MutableState<Boolean>,
    revision: MutableState<Int>,
    error: MutableState<String?>,
    shareBusy: MutableState<Boolean>,
    projectBusy: MutableState<Boolean>,
    shareFailure: MutableState<String?>,
    projectFailure: MutableState<String?>,
    shareNotice: MutableState<String?>,
    joinBusy: MutableState<Boolean>,
    joinError: MutableState<String?>,
    tree: MutableState<String?>,
    query: MutableState<String>,
    trail: MutableState<List<CodeStep>>,
) {
    // Reload re-reads the view already shown: Sources reads the panel with no handle, Folder
    // reopens its own handle, and Source reads the panel with the source's handle so that source
    // is shown again.
    when (val current = spaceProjectsPanelReading(panelReading)) {
        Reading.Sources -> {
            readSpaceProjectsPanel(
                model, spaceID, panelElement, loading, revision, error, shareBusy, projectBusy,
                shareFailure, projectFailure, shareNotice, joinBusy, joinError, tree, query, panelReading, trail,
                spaceProjectsPanelElement(panelElement)
            )
        }
        is Reading.Folder -> {
            openSpaceProjectsFolder(
                model, spaceID, panelElement, loading, panelReading, revision, error, shareBusy, projectBusy,
                shareFailure, projectFailure, shareNotice, joinBusy, trail, current.handle
            )
        }
        is Reading.Source -> {
            readSpaceProjectsPanel(
                model, spaceID, panelElement, loading, revision, error, shareBusy, projectBusy,
                shareFailure, projectFailure, shareNotice, joinBusy, joinError, tree, query, panelReading, trail,
                spaceProjectsPanelElement(panelElement), current.handle
            )
        }
    }
}

/**
 * The busy parameter only ever receives failure messages here, and a successful open writes
 * nothing to it.
 */
private fun spaceProjectsPanelWeb(scope: CoroutineScope, handler: UriHandler, model: ChatModel, busy: MutableState<String?>, path: String) { scope.launch { try {
    handler.openUri(model.spaces.pageHandoff(path))
} catch (failure: ChiefError) {
    setSpaceProjectsPanelFailure(busy, failure.message)
} catch (failure: ActivityNotFoundException) {
    setSpaceProjectsPanelFailure(busy, "No browser is available to open the complete Chief review.")
} catch (failure: IllegalArgumentException) {
    setSpaceProjectsPanelFailure(busy, "Chief’s review link could not be opened.")
} catch (failure: CancellationException) {
    // Cancellation is rethrown so a cancelled scope stops the coroutine instead of being reported
    // as a failure.
    throw failure
} catch (failure: Throwable) {
    // Any other Throwable is passed to failed rather than shown as a panel message.
    failed(failure)
} } }

private fun spaceProjectsPanelConversation(model: ChatModel, spaceID: String, scope: CoroutineScope, panelElement: MutableState<JsonElement?>, clearEditor: () -> Unit, onComplete: () -> Unit, failure: MutableState<String?>, invite: Boolean) {
    // Without a loaded project element the action does nothing.
    val current = spaceProjectsPanelElement(panelElement) ?: return
    // The discussion already open is kept if it belongs to this Space; otherwise the Space's
    // "main" discussion is used.
    val original = model.spaces.open?.takeIf { it.space == spaceID } ?: SpaceDiscussionRef(spaceID, "main")
    model.openSpace(spaceID, original.discussion)
    scope.launch {
        // Discussions are loaded only when this Space has no entry yet, and the row's
        // conversationId is the fallback.
        if (model.spaces.discussions[spaceID] == null) model.spaces.loadTalk()
        val detail = model.spaces.discussions[spaceID]
        val conversationID = detail?.conversationId ?: model.spaces.row(spaceID)?.conversationId
        // Comparing against original aborts if the open Space or discussion changed while loading,
        // so the draft is never written into a thread the user has left.
        if (conversationID == null || model.spaces.open != original) {
            setSpaceProjectsPanelFailure(failure, "The Space conversation is unavailable. Try again.")
            return@launch
        }
        val thread = model.externalSpaceThread(conversationID, original.discussion)
        // The composer counts as empty only with no text, photos, voice memo, reply target,
        // mentions or chips.
        val composerEmpty = thread.composer.draft.isEmpty() && thread.composer.photos.isEmpty() && thread.composer.voiceMemo == null &&
            thread.composer.replyToId == null && thread.composer.mentions.isEmpty() && thread.composer.chips.isEmpty()
        if (composerEmpty) {
            // A missing name or contributor becomes an empty string, so the draft still reads, for
            // example, About “” shared by : when both are absent.
            val projectName = get(current, "name").string ?: ""
            val source = get(current, "contributor").string ?: ""
            thread.composer.writeDraft(
                if (invite) "About “$projectName” shared by $source: "
                else "$source, could you share more context about “$projectName”? "
            )
            if (invite) thread.composer.setChief(true)
        } else {
            // A composer that is not empty is left untouched and only a notice is set.
            thread.notice = "Your existing draft and context were kept. You can ask about this project here."
        }
        // Both callbacks run after either branch, but only when a conversation was found.
        clearEditor()
        onComplete()
    }
}

/*
 * Turns click callbacks of the space projects panel into calls on shared helpers. Most handlers
 * start a coroutine on the given scope and pass a suspend helper the same set of MutableState
 * holders: project, label, create path, code listing, source pages, delete flags and their errors.
 * Because the holders themselves are passed and not their values, anything a helper writes is seen
 * by the panel that owns them. The two conversation handlers differ only by a true or false flag,
 * and the manage handler builds a path from the selected project's id. No handler keeps state of
 * its own; all state lives in the holders passed in.
 */
// Click handlers of the space projects panel: each one launches a coroutine on the panel scope,
// opens a web page of the project or starts a conversation.
fun `spaceProjectsPanel_lambda_104_lambda_73_lambda_72`(
    model: ChatModel,
    space: String,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    onConversation: () -> Unit,
    onClose: () -> Unit,
    conversationError: MutableState<JsonElement?>,
) {
    // No coroutine is launched here; scope, sending and conversationError are passed on so the
    // helper handles its own launching and error reporting. The trailing true is the only thing
    // that sets this handler apart from the one that passes false.
    spaceProjectsPanel_conversation(`model`, `space`, `scope`, `sending`, `onConversation`, `onClose`, `conversationError`, true)
}

/**
 * Runs the project action for one clicked element. The element is the only per-click input, and
 * every other argument is the panel's shared state passed on unchanged.
 */
fun `spaceProjectsPanel_lambda_104_lambda_78_lambda_77`(
    scope: CoroutineScope,
    element: JsonElement,
    project: MutableState<JsonElement?>,
    model: ChatModel,
    space: String,
    label: MutableState<String?>,
    createPath: MutableState<String?>,
    codeLoadedFor: MutableState<String?>,
    codeBrowsePath: MutableState<String?>,
    codeDirs: MutableState<List<SpaceProjectCodeEntry>?>,
    codeLoading: MutableState<Boolean>,
    codeError: MutableState<JsonElement?>,
    sourceLoadedFor: MutableState<String?>,
    sourceCursor: MutableState<String?>,
    sourcePages: MutableState<List<SpaceProjectSourcePage>?>,
    sourceLoading: MutableState<Boolean>,
    sourceError: MutableState<JsonElement?>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<JsonElement?>,
) {
    // launch returns at once, so the click callback finishes before the helper does. An exception
    // from the helper is not caught here and is left to the scope's handling, and if the scope is
    // already cancelled the body does not run.
    scope.launch {
        // The holders are the panel's own objects, so loading flags, errors and loaded data
        // written by the helper reach the panel directly.
        spaceProjectsPanel_2_9_1_1(`element`, `project`, `model`, `space`, `label`, `createPath`, `codeLoadedFor`, `codeBrowsePath`, `codeDirs`, `codeLoading`, `codeError`, `sourceLoadedFor`, `sourceCursor`, `sourcePages`, `sourceLoading`, `sourceError`, `deleting`, `deleteError`)
    }
}

fun `spaceProjectsPanel_lambda_104_lambda_80_lambda_79`(
    model: ChatModel,
    space: String,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    onConversation: () -> Unit,
    onClose: () -> Unit,
    conversationError: MutableState<JsonElement?>,
) {
    // Same call as the true variant but with false as the last argument. Both variants share
    // sending and conversationError, so both buttons report through the same flag and the same
    // error holder.
    spaceProjectsPanel_conversation(`model`, `space`, `scope`, `sending`, `onConversation`, `onClose`, `conversationError`, false)
}

/**
 * Opens the project's manage page. Unlike the launching handlers it needs the UriHandler, and it
 * reports failures through webError, not through the project state.
 */
fun `spaceProjectsPanel_lambda_104_lambda_82_lambda_81`(
    space: String,
    project: MutableState<JsonElement?>,
    scope: CoroutineScope,
    uriHandler: UriHandler,
    model: ChatModel,
    webError: MutableState<JsonElement?>,
) {
    // The project holder is read only when the click happens, so the id comes from the selection
    // at press time, not from when the handler was created.
    val element = spaceProjectsPanel_lambda_14(`project`)
    // The path is built by plain concatenation. For space "alpha" and an id field that getString
    // turns into "42", the result is "/spaces/alpha/projects/42/manage". When element is null,
    // getString receives null, and whatever it returns for null fills the id slot.
    spaceProjectsPanel_web(`scope`, `uriHandler`, `model`, `webError`, "/spaces/" + space + "/projects/" + (if (element != null) get(element, "id") else null).string + "/manage")
}

/**
 * Handles a click on one code entry. entry and projectId are the per-row inputs, and
 * codeBrowsePath follows them directly, ahead of the shared state, to match the helper's parameter
 * order.
 */
fun `spaceProjectsPanel_lambda_104_lambda_86_lambda_84_lambda_83`(
    scope: CoroutineScope,
    entry: SpaceProjectCodeEntry,
    projectId: String,
    codeBrowsePath: MutableState<String?>,
    model: ChatModel,
    space: String,
    project: MutableState<JsonElement?>,
    label: MutableState<String?>,
    createPath: MutableState<String?>,
    codeLoadedFor: MutableState<String?>,
    codeDirs: MutableState<List<SpaceProjectCodeEntry>?>,
    codeLoading: MutableState<Boolean>,
    codeError: MutableState<JsonElement?>,
    sourceLoadedFor: MutableState<String?>,
    sourceCursor: MutableState<String?>,
    sourcePages: MutableState<List<SpaceProjectSourcePage>?>,
    sourceLoading: MutableState<Boolean>,
    sourceError: MutableState<JsonElement?>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<JsonElement?>,
) {
    scope.launch {
        // codeBrowsePath, codeDirs, codeLoading and codeError are all passed on, so the helper
        // sees the same code-listing holders the panel renders.
        spaceProjectsPanel_2_13_1_1_1(`entry`, `projectId`, `codeBrowsePath`, `model`, `space`, `project`, `label`, `createPath`, `codeLoadedFor`, `codeDirs`, `codeLoading`, `codeError`, `sourceLoadedFor`, `sourceCursor`, `sourcePages`, `sourceLoading`, `sourceError`, `deleting`, `deleteError`)
    }
}

/**
 * Handles a click on one source page. page is the only per-click value, and sourceCursor comes
 * right after it in the helper's parameter order.
 */
fun `spaceProjectsPanel_lambda_104_lambda_91_lambda_90_lambda_89`(
    scope: CoroutineScope,
    page: SpaceProjectSourcePage,
    sourceCursor: MutableState<String?>,
    model: ChatModel,
    space: String,
    project: MutableState<JsonElement?>,
    label: MutableState<String?>,
    createPath: MutableState<String?>,
    codeLoadedFor: MutableState<String?>,
    codeBrowsePath: MutableState<String?>,
    codeDirs: MutableState<List<SpaceProjectCodeEntry>?>,
    codeLoading: MutableState<Boolean>,
    codeError: MutableState<JsonElement?>,
    sourceLoadedFor: MutableState<String?>,
    sourcePages: MutableState<List<SpaceProjectSourcePage>?>,
    sourceLoading: MutableState<Boolean>,
    sourceError: MutableState<JsonElement?>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<JsonElement?>,
) {
    scope.launch {
        spaceProjectsPanel_2_14_5_1_1(`page`, `sourceCursor`, `model`, `space`, `project`, `label`, `createPath`, `codeLoadedFor`, `codeBrowsePath`, `codeDirs`, `codeLoading`, `codeError`, `sourceLoadedFor`, `sourcePages`, `sourceLoading`, `sourceError`, `deleting`, `deleteError`)
    }
}

/**
 * Delete handler. deleting and deleteError lead the argument list, and no per-click value is
 * passed, so anything the helper acts on comes from space and the holders it receives.
 */
fun `spaceProjectsPanel_lambda_104_lambda_94_lambda_93_lambda_92`(
    scope: CoroutineScope,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<JsonElement?>,
    model: ChatModel,
    space: String,
    project: MutableState<JsonElement?>,
    label: MutableState<String?>,
    createPath: MutableState<String?>,
    codeLoadedFor: MutableState<String?>,
    codeBrowsePath: MutableState<String?>,
    codeDirs: MutableState<List<SpaceProjectCodeEntry>?>,
    codeLoading: MutableState<Boolean>,
    codeError: MutableState<JsonElement?>,
    sourceLoadedFor: MutableState<String?>,
    sourceCursor: MutableState<String?>,
    sourcePages: MutableState<List<SpaceProjectSourcePage>?>,
    sourceLoading: MutableState<Boolean>,
    sourceError: MutableState<JsonElement?>,
) {
    scope.launch {
        // The delete helper receives every other holder as well, so it can reset or update the
        // code and source state in the same run.
        spaceProjectsPanel_2_15_1_1_1(`deleting`, `deleteError`, `model`, `space`, `project`, `label`, `createPath`, `codeLoadedFor`, `codeBrowsePath`, `codeDirs`, `codeLoading`, `codeError`, `sourceLoadedFor`, `sourceCursor`, `sourcePages`, `sourceLoading`, `sourceError`)
    }
}

/**
 * Takes label and createPath first and carries no per-click value. Like the others, it passes on
 * the full shared state.
 */
fun `spaceProjectsPanel_lambda_104_lambda_96_lambda_95`(
    scope: CoroutineScope,
    label: MutableState<String?>,
    createPath: MutableState<String?>,
    model: ChatModel,
    space: String,
    project: MutableState<JsonElement?>,
    codeLoadedFor: MutableState<String?>,
    codeBrowsePath: MutableState<String?>,
    codeDirs: MutableState<List<SpaceProjectCodeEntry>?>,
    codeLoading: MutableState<Boolean>,
    codeError: MutableState<JsonElement?>,
    sourceLoadedFor: MutableState<String?>,
    sourceCursor: MutableState<String?>,
    sourcePages: MutableState<List<SpaceProjectSourcePage>?>,
    sourceLoading: MutableState<Boolean>,
    sourceError: MutableState<JsonElement?>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<JsonElement?>,
) {
    scope.launch {
        spaceProjectsPanel_2_16_1_1(`label`, `createPath`, `model`, `space`, `project`, `codeLoadedFor`, `codeBrowsePath`, `codeDirs`, `codeLoading`, `codeError`, `sourceLoadedFor`, `sourceCursor`, `sourcePages`, `sourceLoading`, `sourceError`, `deleting`, `deleteError`)
    }
}

/**
 * source is a Reading.Source paired with projectId. sourceLoadedFor follows them and is passed
 * ahead of the rest of the shared state.
 */
fun `spaceProjectsPanel_lambda_104_lambda_99_lambda_98_lambda_97`(
    scope: CoroutineScope,
    source: Reading.Source,
    projectId: String,
    sourceLoadedFor: MutableState<String?>,
    model: ChatModel,
    space: String,
    project: MutableState<JsonElement?>,
    label: MutableState<String?>,
    createPath: MutableState<String?>,
    codeLoadedFor: MutableState<String?>,
    codeBrowsePath: MutableState<String?>,
    codeDirs: MutableState<List<SpaceProjectCodeEntry>?>,
    codeLoading: MutableState<Boolean>,
    codeError: MutableState<JsonElement?>,
    sourceCursor: MutableState<String?>,
    sourcePages: MutableState<List<SpaceProjectSourcePage>?>,
    sourceLoading: MutableState<Boolean>,
    sourceError: MutableState<JsonElement?>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<JsonElement?>,
) {
    scope.launch {
        spaceProjectsPanel_2_17_1_1_1(`source`, `projectId`, `sourceLoadedFor`, `model`, `space`, `project`, `label`, `createPath`, `codeLoadedFor`, `codeBrowsePath`, `codeDirs`, `codeLoading`, `codeError`, `sourceCursor`, `sourcePages`, `sourceLoading`, `sourceError`, `deleting`, `deleteError`)
    }
}

/**
 * Same shape as the label-and-createPath handler, but only label leads the list; createPath is
 * still passed further down.
 */
fun `spaceProjectsPanel_lambda_104_lambda_101_lambda_100`(
    scope: CoroutineScope,
    label: MutableState<String?>,
    model: ChatModel,
    space: String,
    project: MutableState<JsonElement?>,
    createPath: MutableState<String?>,
    codeLoadedFor: MutableState<String?>,
    codeBrowsePath: MutableState<String?>,
    codeDirs: MutableState<List<SpaceProjectCodeEntry>?>,
    codeLoading: MutableState<Boolean>,
    codeError: MutableState<JsonElement?>,
    sourceLoadedFor: MutableState<String?>,
    sourceCursor: MutableState<String?>,
    sourcePages: MutableState<List<SpaceProjectSourcePage>?>,
    sourceLoading: MutableState<Boolean>,
    sourceError: MutableState<JsonElement?>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<JsonElement?>,
) {
    scope.launch {
        spaceProjectsPanel_2_18_1_1(`label`, `model`, `space`, `project`, `createPath`, `codeLoadedFor`, `codeBrowsePath`, `codeDirs`, `codeLoading`, `codeError`, `sourceLoadedFor`, `sourceCursor`, `sourcePages`, `sourceLoading`, `sourceError`, `deleting`, `deleteError`)
    }
}

/**
 * Takes no per-click value and no leading holder. model and space head the list, followed by every
 * shared holder in the panel's usual order.
 */
fun `spaceProjectsPanel_lambda_104_lambda_103_lambda_102`(
    scope: CoroutineScope,
    model: ChatModel,
    space: String,
    project: MutableState<JsonElement?>,
    label: MutableState<String?>,
    createPath: MutableState<String?>,
    codeLoadedFor: MutableState<String?>,
    codeBrowsePath: MutableState<String?>,
    codeDirs: MutableState<List<SpaceProjectCodeEntry>?>,
    codeLoading: MutableState<Boolean>,
    codeError: MutableState<JsonElement?>,
    sourceLoadedFor: MutableState<String?>,
    sourceCursor: MutableState<String?>,
    sourcePages: MutableState<List<SpaceProjectSourcePage>?>,
    sourceLoading: MutableState<Boolean>,
    sourceError: MutableState<JsonElement?>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<JsonElement?>,
) {
    // Each launch is independent. Two quick clicks start two coroutines that write the same
    // holders, and nothing here orders or cancels them.
    scope.launch {
        spaceProjectsPanel_2_20_1_1(`model`, `space`, `project`, `label`, `createPath`, `codeLoadedFor`, `codeBrowsePath`, `codeDirs`, `codeLoading`, `codeError`, `sourceLoadedFor`, `sourceCursor`, `sourcePages`, `sourceLoading`, `sourceError`, `deleting`, `deleteError`)
    }
}
