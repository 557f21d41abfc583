/*
 * Turns one JSON sender-reply record into an immutable value. It returns null when the core reply
 * target fails validation, and otherwise reads the optional delivery, handling, handoff and
 * routing sections leniently. The companion's `of` builds the instance, and `replyNote` then
 * derives a short user-facing sentence from the stored routing and availability fields.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import java.time.Instant
import kotlinx.serialization.json.JsonElement

/** One reply-facts view of the exact sender associated with a message. */
data class ThreadCommunication(
    val replyLabel: String,
    val replyKind: String,
    val replyOwnerId: String,
    val originMessageId: String?,
    val unavailable: String?,
    val delivery: Delivery?,
    val handling: Handling?,
    val workReference: String?,
    val handoffLabel: String?,
    val routingStopped: Boolean,
    val routingReason: String?,
) {
    data class Delivery(
        val state: String,
        val messageId: String?,
        val savedAt: Instant?,
        val includedAt: Instant?,
        val readAt: Instant?,
        val waitingReason: String?,
        val publicationHeld: String?,
    )

    data class Handling(
        val action: String,
        val note: String?,
        val at: Instant?,
    )

    /**
     * Cases are checked in order and the first match wins. For example, routingStopped true
     * together with unavailable "exact_origin_unobserved" yields only the stopped sentence.
     */
    val replyNote: String?
        get() = when {
            routingStopped -> "Reply routing is stopped."
            routingReason == "chief_fair_share" -> "Message sent. Chief is at its request limit."
            routingReason == "native_route_refused" -> "Message sent. Chief could not take the request."
            unavailable == "managed_by_existing_controller" -> "Managed by the existing work controller."
            unavailable == "exact_origin_unobserved" -> "The exact original execution was not observed."
            /**
             * Any other code is shown with underscores turned into spaces, so "queue_full" becomes
             * "Reply unavailable: queue full."
             */
            unavailable != null -> "Reply unavailable: ${unavailable.replace('_', ' ')}."
            else -> null
        }

    companion object {
        /** A malformed sender reply leaves the message open without guessing. */
        fun of(value: JsonElement): ThreadCommunication? {
            val target = value["replyTarget"]
            val kind = target["kind"].string
            val label = ChatJson.text(target["label"])
            val ownerId = ChatJson.text(target["ownerId"])
            // Every check must pass. A label longer than 320 characters or an ownerId that
            // `ChatApi.isUuid` rejects discards the whole record, not just that field.
            if (value["schema"].string != "chief-communication/v1"
                || value["audience"].string != "conversation"
                || kind !in listOf("session", "standing_agent")
                || label == null
                || label.length > 320
                || ownerId == null
                || !ChatApi.isUuid(ownerId)
            ) return null

            val rawDelivery = value["delivery"]
            val delivery = rawDelivery?.let {
                // A delivery object with no state text is dropped entirely instead of being kept
                // with a blank state.
                val state = ChatJson.text(it["state"]) ?: return@let null
                Delivery(
                    state = state,
                    messageId = ChatJson.text(it["messageId"]),
                    savedAt = ChatJson.date(it["savedAt"]),
                    includedAt = ChatJson.date(it["includedAt"]),
                    readAt = ChatJson.date(it["readAt"]),
                    waitingReason = ChatJson.text(it["waitingReason"]),
                    publicationHeld = ChatJson.text(it["publicationHeld"]),
                )
            }
            val rawHandling = value["handling"]
            val handlingAction = rawHandling?.let { ChatJson.text(it["action"]) }
            // Handling exists only when action text is present; note and at stay optional.
            val handling = handlingAction?.let {
                Handling(
                    action = it,
                    note = ChatJson.text(rawHandling["note"]),
                    at = ChatJson.date(rawHandling["at"]),
                )
            }
            val routing = value["routing"]
            // The reason is kept only when the routing schema and the "held" state both match, and
            // only if its text has at most 80 characters; otherwise routingReason is null.
            val route = routing["reason"]
                ?.takeIf {
                    routing["schema"].string == "chief-shared-reply-admission/v1"
                        && routing["state"].string == "held"
                }
                ?.let { ChatJson.text(it) }
                ?.takeIf { it.length <= 80 }
            return ThreadCommunication(
                replyLabel = label,
                replyKind = kind!!,
                replyOwnerId = ownerId.lowercase(),
                originMessageId = ChatJson.text(value["originMessageId"]),
                unavailable = ChatJson.text(value["unavailable"]),
                delivery = delivery,
                handling = handling,
                workReference = ChatJson.text(value["workReference"])?.takeIf { ChatApi.isUuid(it) },
                handoffLabel = ChatJson.text(value["handoff"]?.takeIf {
                    // The handoff label is read only while the handoff state is "proposed"; any
                    // other state leaves handoffLabel null.
                    it["state"].string == "proposed"
                }?.get("label")),
                routingStopped = value["routingStopped"].bool == true,
                routingReason = route,
            )
        }
    }
}
