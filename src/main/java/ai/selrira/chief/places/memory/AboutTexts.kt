package ai.selrira.chief.places.memory

/** The page's name, description, repositories and folders, each as text. */
data class AboutTexts(
    val name: String,
    val description: String,
    val repositories: String,
    val folders: String,
)
