package ai.selrira.chief.client.places

/** A guide error and what it means. */
data class GuideError(
    val error: String,
    val means: String,
)
