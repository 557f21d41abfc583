package ai.selrira.chief.places.memory

/**
 * Reads the folders note
 */
suspend inline fun ProjectsModel.readFoldersNote(): String? = api().foldersNote()
