/*
 * Suspending action that has the given ProjectsModel save the note.
 */
package ai.selrira.chief.places.memory

private class FoldersNoteSave {
    suspend operator fun invoke(model: ProjectsModel) {
        model.saveNote()
    }
}
