/*
 * Reads about-you data only when the model has a non-null source.
 */
package ai.selrira.chief.places.memory

suspend fun openAboutYou(model: ProjectsModel) {
    if (model.source != null) model.readAboutYou()
}
