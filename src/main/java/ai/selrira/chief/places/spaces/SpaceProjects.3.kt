/*
 * Drives navigation in a space's project panel: opening a platform or a listing entry either lists
 * a code folder or reads an item. The two open functions pick the path, reset or extend the crumb
 * trail, and pass the same Compose states on to the folder lister or to spaceProjectsPanelRead.
 * Each folder listing bumps a shared request counter and applies its result only while the counter
 * still matches, so a slower, older request cannot overwrite a newer one. Cancellation is
 * rethrown, a ChiefError becomes the shown problem, and any other throwable goes to failed.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.SpaceProjectCode
import ai.selrira.chief.client.places.SpaceProjectCodeEntry
import ai.selrira.chief.client.places.isProjectCodeHandle
import ai.selrira.chief.contract.failed
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement
import kotlin.coroutines.cancellation.CancellationException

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
