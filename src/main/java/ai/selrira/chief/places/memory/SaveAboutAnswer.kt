package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.Change
import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectReview

/**
 * Saves the About answer, listing what was saved into [saved], and returns the observation the last write landed
 */
suspend inline fun ProjectsModel.saveAboutAnswer(
    saved: MutableList<String>,
    described: Boolean,
    reposChanged: Boolean,
    foldersChanged: Boolean,
    description: String?,
    repositories: List<String>,
    folders: List<String>,
    was: AboutShown,
    project: MemoryProject,
    renamed: Boolean,
    name: String,
): String? {
    // Cleared first, so it lists only this call's writes and stays empty if describe throws.
    saved.clear()
    var observation: String? = null
    // With only a rename, no describe is sent and the rename anchors on the shown heads.
    if (described || reposChanged || foldersChanged) {
        // The key covers every sent value and the shown heads, so only an identical retry reuses
        // it.
        val idem = keyFor(project.id, "describe|${description.orEmpty()}|${repositories.joinToString("\n")}|${folders.joinToString("\n")}|${was.heads.joinToString(",")}")
        val receipt = api().describe(
            projectId = project.id,
            // reason is a typed Change so "clear this text" and "don't change it" are different statements
            change = if (described) description?.let { Change.Set(it) } ?: Change.Clear else null,
            repositories = if (reposChanged) repositories else null,
            folders = if (foldersChanged) folders else null,
            expectedHeads = was.heads,
            idempotencyKey = idem,
        )
        // Filled before the observation check, so these still show as saved when that check
        // throws.
        if (described) saved += "what it is"
        if (reposChanged) saved += "its repositories"
        if (foldersChanged) saved += "its folders"
        observation = receipt.observationId
        // a rename after this save keys on the observation the save landed, so it must be there
        if (renamed && observation == null) {
            throw ChiefError.unreadable("chief_project_review")
        }
    }
    if (renamed) {
        // the rename anchors on the observation the save landed, or else on the heads that were shown
        val heads = observation?.let { listOf(it) } ?: was.heads
        observation = api().review(
            projectId = project.id,
            review = ProjectReview.RENAME,
            name = name,
            expectedHeads = heads,
            idempotencyKey = keyFor(project.id, "rename|$name|${heads.joinToString(",")}"),
        ).observationId
    }
    // Null when nothing changed and no rename ran.
    return observation
}
