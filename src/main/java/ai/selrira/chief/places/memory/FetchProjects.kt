package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectsApi

/**
 * Fetches the projects
 */
suspend inline fun fetchProjects(api: ProjectsApi): List<MemoryProject> =
    api.list().projects
