/*
 * Holds one labelled from-to link with its provenance, qualification and evidence.
 */
package ai.selrira.chief.client.places

data class WorldConnection(
    val id: String,
    val from: String,
    val to: String,
    val label: String,
    val provenance: String,
    val qualification: String,
    val evidence: List<WorldEvidence>,
)
