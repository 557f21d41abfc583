package ai.selrira.chief.client.places

/** A filing receipt: its scope, its projects, whether there were none, and how many were decided. */
class FilingReceipt(
    val scope: String,
    private val projects: List<String>,
    private val none: Boolean,
    private val decided: Int,
)
