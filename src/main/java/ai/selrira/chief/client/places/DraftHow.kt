/*
 * Holds a draft program's kind, optional preset, a line, and labelled on-off switch differences.
 */
package ai.selrira.chief.client.places

data class DraftHow(
    val kind: String,
    val presetId: String?,
    val presetName: String?,
    val securityDraft: String?,
    val differences: List<Difference>,
    val line: String,
) { data class Difference(val switch: String, val label: String, val on: Boolean) }
