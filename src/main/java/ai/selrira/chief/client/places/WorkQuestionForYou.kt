/*
 * Holds a question waiting on the user; its id, asker id and message id must pass ChatApi.isUuid,
 * while revision and time may be null.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre
import java.time.Instant

data class WorkQuestionForYou(
    val id: String,
    val ownerId: String,
    val messageId: String,
    val messageRevision: Int?,
    val askedAt: Instant?,
) {
    init {
        pre(ChatApi.isUuid(id) && ChatApi.isUuid(ownerId) && ChatApi.isUuid(messageId)) {
            "a wait, its asker and its message"
        }
    }
}
