/*
 * Counts of spaces, connections and caps, each defaulting to zero.
 */
package ai.selrira.chief.client.places

data class OrgHoldings(
    val spaces: Int = 0,
    val connections: Int = 0,
    val caps: Int = 0,
)
