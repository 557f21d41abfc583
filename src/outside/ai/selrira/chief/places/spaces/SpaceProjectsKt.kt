/*
 * Loads one of three views into the panel's shared Compose state: a page of a space's projects,
 * one project with its overview, notes and a page of its sources, or one page of a single source.
 * Which view is read depends on whether the project has an id and whether a source is given. A
 * counter shared through requestGeneration ensures that only the newest read writes results. Every
 * payload is checked with projectMetadata or sourceMetadata and a size cap before it is shown.
 * Readable-data errors replace the content with a message, and any other unsettled end shows a
 * generic error.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.places.SpaceProjectCode
import ai.selrira.chief.client.places.SpaceProjectSourcePage
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.failed
import ai.selrira.chief.places.chat.ChatModel
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement
import kotlin.coroutines.cancellation.CancellationException

// Loads the project list, one project with its shared sources, or one source page of a
// project into the panel's state. A read superseded by a newer one leaves the state alone.
suspend fun `SpaceProjectsPanel$read`(
    model: ChatModel,
    spaceId: String,
    projectJson: MutableState<JsonElement?>,
    requestGeneration: MutableState<Int>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    projectSource: MutableState<SpaceProjectSourcePage?>,
    sourceDetail: MutableState<Any?>,
    overview: MutableState<String?>,
    overviewNotice: MutableState<String?>,
    nextCursor: MutableState<String?>,
    partial: MutableState<Boolean>,
    items: MutableState<List<JsonElement>>,
    notes: MutableState<String?>,
    noteRefs: MutableState<List<JsonElement>>,
    reading: MutableState<Reading>,
    selectedSources: MutableState<List<JsonElement>>,
    project: JsonElement?,
    source: String?,
    cursor: String?,
) {
    // Bumping the counter makes every earlier read stale, and the local copy is compared after
    // each suspend call. For example, read A holds 3 and read B holds 4; when A resumes, the
    // counter is 4, not 3, so A returns without writing.
    requestGeneration.value = requestGeneration.value + 1
    val generation = requestGeneration.value
    loading.value = true
    error.value = null
    projectSource.value = null
    sourceDetail.value = null
    overview.value = null
    overviewNotice.value = null
    nextCursor.value = null
    partial.value = false
    // Only a first page of the list or project view clears the rows and notes. Cursor pages and
    // single-source reads leave them in place.
    if (cursor == null && source == null) {
        items.value = emptyList()
        notes.value = null
        noteRefs.value = emptyList()
    }
    // Set once the read has finished or its failure has been reported.
    var settled = false
    try {
        // With no project id the list is read. With an id but no source the project is read. With
        // both, one source page is read.
        val projectId = project?.get("id").string
        if (projectId == null) {
            val page = model.spaces.projectRead("chief_space_projects", spaceId, cursor = cursor)
            // Returning here still runs finally, but the generation no longer matches, so a stale
            // read touches no state.
            if (requestGeneration.value != generation) return
            val list = page["projects"].array ?: throw ChiefError.unreadable("shared projects")
            // A page with more than 50 rows, or any row failing projectMetadata, is rejected
            // whole, so a partly valid page is never shown.
            if (list.size > 50) throw ChiefError.unreadable("shared project metadata")
            if (!list.all { projectMetadata(it) }) throw ChiefError.unreadable("shared project metadata")
            projectJson.value = null
            reading.value = Reading.Sources
            selectedSources.value = emptyList()
            // A further page is appended to the rows already shown.
            items.value = if (cursor != null) (items.value + list).distinctBy { it["id"].string } else list
            nextCursor.value = page["cursor"].string
            // Only a boolean true marks the list partial. A missing or null flag counts as
            // complete.
            partial.value = page["coverage"]["partial"].bool == true
        } else if (source == null) {
            reading.value = Reading.Sources
            selectedSources.value = emptyList()
            val detail = model.spaces.projectRead("chief_space_project", spaceId, projectId)
            if (requestGeneration.value != generation) return
            val page = model.spaces.projectRead("chief_space_project_sources", spaceId, projectId, cursor)
            // Each of the two sequential reads is followed by its own check, so a newer read
            // started between them stops this one before it writes.
            if (requestGeneration.value != generation) return
            // Both reads have to describe the same project scope.
            if (detail["basis"]["scopeHash"] != page["basis"]["scopeHash"]) {
                throw ChiefError(
                    ChiefError.Code.CONFLICT,
                    "Project context changed while loading. Refresh to read it again.",
                )
            }
            // The detail must name the requested project and pass the metadata check.
            if (detail["project"]["id"].string != projectId || !projectMetadata(detail["project"])) {
                throw ChiefError.unreadable("shared project")
            }
            val list = page["sources"].array ?: throw ChiefError.unreadable("shared project sources")
            if (list.size > 50 || !list.all { sourceMetadata(it) }) {
                throw ChiefError.unreadable("shared source references")
            }
            val (noteText, refs) = SpaceProjectCode.notes(page)
            projectJson.value = detail["project"]
            // Source rows are deduplicated by handle rather than id.
            items.value = if (cursor != null) (items.value + list).distinctBy { it["handle"].string } else list
            // Notes come from the first page only, so later pages keep the notes already shown.
            if (cursor == null) {
                notes.value = noteText
                noteRefs.value = refs
            }
            // Any state other than "shared", including a missing one, shows a notice instead of
            // the body.
            if (detail["overview"]["state"].string != "shared") {
                overviewNotice.value = detail["overview"]["message"].string
                    ?: "The overview is being prepared. Shared sources remain available."
            } else {
                val body = detail["overview"]["body"].string ?: throw ChiefError.unreadable("project overview")
                // The length is counted in code points, so a surrogate pair counts once against
                // the 128000 limit.
                if (body.codePointCount(0, body.length) > 128000) {
                    throw ChiefError.unreadable("bounded project overview")
                }
                overview.value = body
            }
            nextCursor.value = page["cursor"].string
            partial.value = page["coverage"]["partial"].bool == true
        } else {
            // Reading is switched before the await, so the panel shows the source view while it
            // loads.
            reading.value = Reading.Source(source)
            val page = model.spaces.projectSource(spaceId, projectId, source, cursor)
            if (requestGeneration.value != generation) return
            projectJson.value = project
            projectSource.value = page
            nextCursor.value = page.cursor
        }
        settled = true
    } catch (failure: ChiefError) {
        settled = true
        // A failure from a stale read changes nothing.
        if (requestGeneration.value == generation) {
            items.value = emptyList()
            projectSource.value = null
            overview.value = null
            error.value = failure.message
        }
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Throwable) {
        // settled stays false here, so if this read is still current, finally shows the generic
        // error.
        failed(failure)
    } finally {
        // Only the current read clears loading, so a stale read cannot end the newer read's
        // loading state.
        if (requestGeneration.value == generation) {
            loading.value = false
            if (!settled) error.value = ChiefError.wentWrong().message
        }
    }
}
