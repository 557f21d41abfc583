/*
 * Suspending action that has the given ProjectsModel save the about text.
 */
package ai.selrira.chief.places.memory

private class EditPageSaveAbout {
    suspend operator fun invoke(model: ProjectsModel) {
        model.saveAbout()
    }
}
