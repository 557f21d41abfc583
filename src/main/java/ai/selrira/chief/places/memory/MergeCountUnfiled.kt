/*
 * Delegates to the model's countUnfiled, the same call that loadCountUnfiled and loadLate make.
 */
package ai.selrira.chief.places.memory

suspend fun mergeCountUnfiled(model: ProjectsModel) {
    model.countUnfiled()
}
