/*
 * Holds an org value together with an integer capsOut.
 */
package ai.selrira.chief.client.places

/**
 * As a data class, equality and copy compare both fields.
 */
data class SpaceAs(
    val org: RowOrg,
    val capsOut: Int,
)
