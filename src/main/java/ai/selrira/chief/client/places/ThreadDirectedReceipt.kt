package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.isNull

import kotlinx.serialization.json.JsonElement

/**
 * Exact receipt for a directed message.
 *
 * Targets and factual reads are separate truths. The absence of a read acknowledgement means “no
 * read fact yet”.
 */
data class ThreadDirectedReceipt(
    val id: String,
    val state: String?,
    val readAt: String?,
    val readAcknowledged: Boolean,
    val targetLabel: String?,
    val factKey: String?,
    val detail: ThreadDirectedDetail?,
) {
    companion object {
        /**
         * A read_ack that is missing or JSON null both give false, meaning no read fact yet. Any
         * other value, even false, counts as acknowledged. A record without a text id yields null.
         */
        fun of(value: JsonElement): ThreadDirectedReceipt? {
            val id = ChatJson.text(value["id"]) ?: return null
            return ThreadDirectedReceipt(
                id,
                ChatJson.text(value["state"]),
                ChatJson.text(value["read_at"]),
                value["read_ack"]?.isNull == false,
                ChatJson.text(value["target"]?.get("name")),
                ChatJson.text(value["target"]?.get("fact_key")),
                ThreadDirectedDetail.of(value),
            )
        }
    }
}
