package ai.selrira.chief.client.places

/** Filter parameters for the Spaces management page. */
data class SpaceManagementFilter(
    val query: String?,
    val tag: String?,
    val capId: String?,
    val cursor: String? = null,
)
