package ai.selrira.chief.client.places

/**
 * A made Space: its id, an optional note and the org it belongs to.
 */
data class SpaceMade(
    val id: String,
    val note: String?,
    val org: RowOrg?,
)
