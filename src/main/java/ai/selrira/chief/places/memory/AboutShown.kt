package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectKeys
import ai.selrira.chief.contract.pre

/**
 * What will be shown about a project the moment the page opens.
 *
 * The heads captured with the page are kept to at most 50.
 */
class AboutShown(
    val name: String,
    val description: String?,
    val repositories: List<String>,
    val folders: List<String>,
    val heads: List<String>,
) {
    init {
        // The heads must satisfy ProjectKeys.areHeads, which the message describes as each head
        // appearing once.
        pre(ProjectKeys.areHeads(heads)) { "the heads shown, each once" }
    }

    /**
     * A null description becomes empty text, and each list is joined one entry per line, so an
     * empty list gives empty text.
     */
    fun getTexts(): AboutTexts {
        return AboutTexts(
            name = name,
            description = description ?: "",
            repositories = repositories.joinToString("\n"),
            folders = folders.joinToString("\n"),
        )
    }

    /** True when both show the same name, description, repositories and folders. */
    fun sameWords(other: AboutShown): Boolean =
        name == other.name &&
            description == other.description &&
            repositories == other.repositories &&
            folders == other.folders

    companion object {
        /**
         * Only the first 50 heads are kept and the rest are dropped. A shorter list is kept whole.
         */
        fun of(project: MemoryProject) = AboutShown(
            name = project.title,
            description = project.description,
            repositories = project.repositories,
            folders = project.folders,
            heads = project.heads.take(50),
        )
    }
}
