/*
 * One item of a world scene: its text fields, the evidence references it cites, and four nullable
 * fields.
 */
package ai.selrira.chief.client.places

data class WorldItem(
    val id: String,
    val role: String,
    val title: String,
    val summary: String,
    val context: String,
    val provenance: String,
    val qualification: String,
    val priority: String?,
    val horizon: String?,
    val evidence: List<WorldEvidence>,
    val href: String?,
    val state: String?,
)
