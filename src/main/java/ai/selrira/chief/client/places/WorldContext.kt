/*
 * Holds one titled, summarised context with its provenance and evidence list.
 */
package ai.selrira.chief.client.places

data class WorldContext(
    val id: String,
    val title: String,
    val summary: String,
    val provenance: String,
    val evidence: List<WorldEvidence>,
)
