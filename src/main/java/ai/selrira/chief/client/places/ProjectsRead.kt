package ai.selrira.chief.client.places

/**
 * One load of projects, split here into tracked and set-aside ones.
 */
class ProjectsRead(val projects: List<MemoryProject>) {
    /** The title of the first project with this id, or null. */
    fun nameOf(id: String): String? = projects.firstOrNull { it.id == id }?.title

    /** The tracked projects. */
    val tracked: List<MemoryProject> get() = projects.filter { it.isTracked }

    /** The projects that are not tracked. */
    val setAside: List<MemoryProject> get() = projects.filterNot { it.isTracked }
}
