/*
 * Holds optional author, execution, session and post identifiers for a thread report.
 */
package ai.selrira.chief.client.places

data class ThreadReportIdentity(
    val author: String?,
    val execution: String?,
    val session: String?,
    val post: String?,
)
