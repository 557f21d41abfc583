package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.Change

/**
 * Create a project from your own words, carrying the folders and repositories
 * that were picked.
 */
internal suspend fun ProjectsModel.addProjectDescribed(
    id: String,
    description: String?,
    repositories: List<String>,
    folders: List<String>,
    heads: List<String>,
    words: String?,
): Any? =
    api().describe(
        id,
        // Only a given description is sent, as an exact set.
        description?.let { Change.Set(it) },
        // Empty selections are left out.
        repositories.takeIf { it.isNotEmpty() },
        folders.takeIf { it.isNotEmpty() },
        heads,
        keyFor(id, words),
    )
