package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectsApi
import ai.selrira.chief.places.PlaceRead
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Reads the project list and the Folder note side by side while the other reads run on their own;
 * the results are dropped if a newer load has started meanwhile.
 */
suspend fun CoroutineScope.projectsLoad(
    model: ProjectsModel,
    epoch: Long,
    fresh: Ref.BooleanRef,
    api: ProjectsApi,
) {
    // Both reads start before either is awaited, so they overlap; the three launches are never
    // awaited here.
    val list = async { listPlaceAttempt(api) }
    val foldersNote = async { foldersPlaceAttempt(api) }
    launch { loadEarly(model) }
    launch { loadLate(model) }
    launch { loadCollaborators(model) }

    val gotList = list.await()
    val gotFoldersNote = foldersNote.await()
    // A newer load has changed generation, so stale results must not touch the model, and fresh
    // stays as it was.
    if (epoch != model.generation) return

    fresh.element = model.keepList(gotList)

    // The draft is only replaced while it still equals the note loaded before, so local edits survive.
    val noteDraft = (model.note as? MemoryLoad.Loaded)?.let { it.loaded ?: "" }
    model.note = MemoryModel.settled(model.note, MemoryLoad.of(gotFoldersNote))
    // The error is kept only while note is still Loaded after settling; otherwise it is null.
    model.noteFailure = (gotFoldersNote as? PlaceRead.Failed)?.takeIf { model.note is MemoryLoad.Loaded }?.error
    // A null noteDraft means no note was loaded before, so any draft is replaced; a null note
    // becomes "".
    if (gotFoldersNote is PlaceRead.Got && (noteDraft == null || model.noteDraft == noteDraft)) {
        model.noteDraft = gotFoldersNote.got ?: ""
    }
}

/** The reads the list page shows first: what Chief suggests. */
private suspend fun loadEarly(model: ProjectsModel) = model.readSuggestions()

/** The reads that may come later: the unfiled count. */
private suspend fun loadLate(model: ProjectsModel) = model.countUnfiled()
