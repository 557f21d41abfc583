/*
 * Asks the model's API for unfiled entries matching the asked text, passing a fixed 50 alongside.
 */
package ai.selrira.chief.places.memory

suspend fun ProjectsModel.fetchUnfiled(asked: String) = api().unfiled(
    asked,
    50,
)
