package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectsRead

import androidx.compose.runtime.Composable

/** Notices on the open project: one caption per shared repository, naming the project that
 *  listed it first, or "another project" when that name isn't known. */
@Composable
internal fun EditProjectNotices(project: MemoryProject, read: ProjectsRead?) {
    // No shared listings means no captions.
    project.shared.forEach { listing ->
        val owner = read?.nameOf(listing.ownedBy) ?: "another project"
        ProjectsCaption("${listing.repository} belongs to $owner, which listed it first; its sessions are filed there.")
    }
}
