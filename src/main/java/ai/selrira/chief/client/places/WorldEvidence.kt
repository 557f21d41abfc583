/*
 * Points at one evidence handle, with an optional start and end.
 */
package ai.selrira.chief.client.places

data class WorldEvidence(
    val handle: String,
    val start: Int?,
    val end: Int?,
)
