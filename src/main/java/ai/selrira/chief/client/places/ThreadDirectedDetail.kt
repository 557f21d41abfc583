/*
 * Turns a server's JSON object for a directed thread message into the display sentences the view
 * needs. The companion's `of` reads the target, sender, inbox state, delivery receipt, read
 * acknowledgment, outcome and wait from the object, then asks private helpers for one sentence
 * each. The v2 receipt goes through deliveryV2 first, which discards it unless its message id and
 * native identities agree with this thread. The effect that survives decides the delivery
 * sentence, the turn line and whether any wait is shown. `of` ends by passing `post` the condition
 * that a wait's end appears only alongside a wait sentence.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.places.ThreadJson.text
import ai.selrira.chief.contract.post
import kotlinx.serialization.json.JsonElement

import java.time.Instant

/** A key's words, trimmed, or null. */
private fun JsonElement?.text(key: String): String? = ai.selrira.chief.client.ChatJson.text(this[key])

/** A directed thread: an honest account of where the message stands, not a masked
 *  lifecycle. Inclusion and execution are answered only by the server's v2 delivery
 *  receipt; the inbox state alone never implies inclusion. */
class ThreadDirectedDetail private constructor(
    val sender: String,
    val target: Target,
    val ownerText: String?,
    val savedAt: Instant?,
    val delivery: String,
    val turn: String?,
    val route: String,
    val reading: String,
    val readAt: Instant?,
    val operation: String,
    val outcome: String?,
    val answered: String?,
    val held: String?,
    val heldUntil: Instant?,
    val technical: List<JsonElement>,
) {
    // Identity of the session the message was aimed at. factKey, nativeSessionId and deviceId are
    // what deliveryV2 compares against the receipt's native block; name and machineLabel serve
    // only label.
    data class Target(
        val factKey: String?,
        private val name: String?,
        val nativeSessionId: String?,
        val deviceId: String?,
        private val machineLabel: String?,
    ) {
        /**
         * For example, a null name with machineLabel "m1" gives "The session on m1", and a null
         * machineLabel gives only the name or "The session".
         */
        val label: String
            get() {
                val value = name ?: "The session"
                return machineLabel?.let { "$value on $it" } ?: value
            }
    }

    companion object {
        /**
         * Holds only receipt values that passed every identity check in deliveryV2, so nothing
         * from a rejected receipt reaches the detail.
         */
        private class V2(val effect: String, val turnStatus: String?, val excerpt: String?)

        /** Reads every label the view needs from the thread object. */
        fun of(value: JsonElement): ThreadDirectedDetail {
            /**
             * With no target object, every Target field is null, so deliveryV2 then rejects any
             * accepted, queued_at_owner or included receipt because factKey is null.
             */
            val targetValue = value["target"]
            val target = Target(
                factKey = targetValue?.text("fact_key"),
                name = targetValue?.text("name"),
                nativeSessionId = targetValue?.text("native_session_id"),
                deviceId = targetValue?.text("device_id"),
                machineLabel = targetValue?.text("machine_label"),
            )
            // Sender identity: owner verification needs an owner-verified author kind
            // and a verified receipt.
            val authorKind = value.text("author_kind").orEmpty()
            /**
             * Only a literal true counts, so a missing flag leaves an owner_verified author at
             * "Sender verification unavailable".
             */
            val receiptVerified = value["receipt_verified"].bool == true
            val sender = when {
                authorKind == "owner_verified" && receiptVerified -> "From you · owner receipt verified"
                authorKind == "agent" -> "From an agent"
                else -> "Sender verification unavailable"
            }
            /**
             * A missing state defaults to "saved", which deliveryEffect renders as "Saved ·
             * delivery not recorded" when no effect survives.
             */
            val state = value.text("state") ?: "saved"
            /**
             * A JSON null receipt is treated like a missing one, so it reaches neither deliveryV2
             * nor the technical list.
             */
            val deliveryReceipt = value["delivery_receipt"]?.takeUnless(JsonElement::isNull)
            val v2 = deliveryV2(
                deliveryReceipt,
                messageID = value.text("id"),
                target = target,
            )
            val readAck = value["read_ack"]?.takeUnless(JsonElement::isNull)
            val readAt = value.text("read_at")?.let(ChiefTime::date)
            val outcomeDetails = value["outcome"]?.takeUnless(JsonElement::isNull)
            /**
             * Reason comes before detail; an outcome with neither leaves the list empty and the
             * outcome line null.
             */
            val outcomeOutput = listOfNotNull(outcomeDetails?.text("reason"), outcomeDetails?.text("detail"))
            // An effect is displayed only when it was bound to this thread's message
            // and target: proof without identity is never rendered.
            val receiptReason = outcomeDetails?.text("reason") ?: deliveryReceipt?.text("reason")
            /**
             * An effect of "none" on a receipt whose settled flag is false is dropped. For
             * example, with effect none, settled false and state "queued", the sentence becomes
             * "Waiting for delivery" and blocked_by is still read.
             */
            val effect = v2
                ?.takeUnless { it.effect == "none" && (deliveryReceipt?.get("settled")).bool == false }
                ?.effect
            // The client computes nothing that lets a message overtake: it shows the
            // wait the server handed down, or its absence — and a message whose result
            // is already known never shows a wait.
            val blockedBy = if (
                effect == "included" ||
                effect == "none" ||
                state in setOf("delivered", "not_delivered", "failed", "superseded")
            ) {
                // A settled result clears the wait, which in turn leaves both held and heldUntil
                // null.
                null
            } else {
                value["blocked_by"]?.takeUnless(JsonElement::isNull)
            }
            /**
             * The wait's end is read only from a blocked_by object that survived the check above.
             */
            val heldUntil = blockedBy?.text("holds_until")?.let(ChiefTime::date)
            /**
             * The turn line comes only from a verified v2 receipt. answered prefers a non-empty
             * response_excerpt on the thread over the receipt's excerpt. technical keeps the raw
             * receipt, acknowledgment and outcome in that order, skipping absent ones.
             */
            val detail = ThreadDirectedDetail(
                sender = sender,
                target = target,
                ownerText = value["owner_text"].string,
                savedAt = value.text("created_at")?.let(ChiefTime::date),
                delivery = delivery(effect, state, deliveryReceipt, receiptReason),
                turn = v2?.turnStatus?.let { turn(it) },
                route = route(value["route"] ?: targetValue?.get("route")),
                reading = reading(readAt != null, readAck, target.nativeSessionId),
                readAt = readAt,
                operation = if (outcomeDetails == null) "No native operation receipt recorded" else "Recorded outcome detail · execution unconfirmed",
                outcome = outcomeOutput.takeIf { it.isNotEmpty() }?.joinToString(" · "),
                answered = value["response_excerpt"].string?.takeIf { it.isNotEmpty() } ?: v2?.excerpt,
                held = blockedBy?.let { held(it, heldUntil != null) },
                heldUntil = heldUntil,
                technical = listOfNotNull(deliveryReceipt, readAck, outcomeDetails),
            )
            /**
             * held is set whenever blockedBy is, and heldUntil can be set only when blockedBy is,
             * so this condition holds for every path above.
             */
            post(detail.heldUntil == null || detail.held != null) { "a wait's end only for a message held" }
            return detail
        }

        /** The sentence for a wait. persons_own_words and waits_for_session_turn are
         *  separate truths and never conflated. */
        private fun held(blockedBy: JsonElement?, duration: Boolean): String {
            // For example, persons_own_words true with a known end gives "Waiting behind your
            // earlier message · at most until"; the time itself is carried separately in
            // heldUntil.
            var value = "Waiting behind " + if ((blockedBy?.get("persons_own_words")).bool == true) "your earlier message" else "an earlier message from the same sender"
            // A known end takes precedence, so waits_for_session_turn is reported only when there
            // is no end time.
            value += if (duration) {
                " · at most until"
            } else if ((blockedBy?.get("waits_for_session_turn")).bool == true) {
                " while the session's own turn is busy"
            } else {
                ""
            }
            return value
        }

        /** The v2 receipt, honored only when every identity it asserts binds to this
         *  thread: a mismatched or contradictory proof is treated as absent, never
         *  partially displayed. */
        private fun deliveryV2(element: JsonElement?, messageID: String?, target: Target): V2? {
            // The schema and message id must match exactly. A thread without an id can never have
            // a v2 receipt.
            if (
                element == null ||
                element["schema"].string != "chief-session-delivery/v2" ||
                messageID == null ||
                element["message_id"].string != messageID
            ) {
                return null
            }
            // An effect outside the five known values discards the whole receipt rather than
            // showing it as unknown.
            val effect = element["effect"].string
                ?.takeIf { it in setOf("none", "accepted", "queued_at_owner", "included", "unknown") }
                ?: return null
            val native = element["native"]?.takeUnless(JsonElement::isNull)
            // native_session_id is preferred, with session_id as the fallback.
            val nativeSessionID = (native?.get("native_session_id")).string ?: (native?.get("session_id")).string
            // Positive effects need positive proof: a native block whose fact_key equals the
            // target's, plus matching session and device wherever the target names them.
            if (
                effect in setOf("accepted", "queued_at_owner", "included") &&
                    (
                        native == null ||
                            target.factKey == null ||
                            native["fact_key"].string != target.factKey ||
                            (target.nativeSessionId != null && nativeSessionID != target.nativeSessionId) ||
                            (target.deviceId != null && native["device_id"].string != target.deviceId)
                        )
            ) {
                return null
            }
            // These checks apply to every effect, including none and unknown, but only to fields
            // the native block actually asserts. Thus a native fact_key "a" against a null target
            // factKey rejects the receipt, while an absent delivery_id is tolerated.
            if (native != null) {
                val nativeFactKey = native["fact_key"].string
                if (nativeFactKey != null && nativeFactKey != target.factKey) return null
                if (nativeSessionID != null && target.nativeSessionId != null && nativeSessionID != target.nativeSessionId) return null
                val nativeMessageID = native["delivery_id"].string
                if (nativeMessageID != null && nativeMessageID != messageID) return null
                val nativeDeviceID = native["device_id"].string
                if (nativeDeviceID != null && target.deviceId != null && nativeDeviceID != target.deviceId) return null
            }
            // A missing turn object leaves both turnStatus and excerpt null.
            val turn = element["turn"]
            return V2(
                effect = effect,
                turnStatus = (turn?.get("status")).string,
                excerpt = (turn?.get("response_excerpt")).string,
            )
        }

        /** A message passed by a later one or expired undelivered was never handed
         *  over; otherwise the effect or the inbox state decides. */
        private fun delivery(effect: String?, state: String, receipt: JsonElement?, reason: String?): String =
            if ((effect == "none" || state == "not_delivered") &&
                (reason == "passed_by_later_message" || reason == "expired_undelivered")
            ) {
                "Not delivered · Chief never handed it over — send it again as a new message"
            } else {
                // Reached for every other combination, including a passed or expired reason when
                // the effect is neither none nor the state not_delivered.
                deliveryEffect(effect, state, receipt)
            }

        /**
         * A surviving effect always decides the sentence; the inbox state is consulted only when
         * the effect is null.
         */
        private fun deliveryEffect(effect: String?, state: String, receipt: JsonElement?): String = when (effect) {
            "included" -> "Included in the session"
            "accepted" -> "Accepted by its session · inclusion not confirmed yet"
            "queued_at_owner" -> "Queued with the session's controller · not included yet"
            "unknown" -> "Delivery unconfirmed · it may have reached it"
            "none" -> if ((receipt?.get("basis")).string == "managed_never_admitted") {
                "Not delivered · never admitted — safe to resend as a new message"
            } else {
                "Not delivered · no input effect recorded"
            }
            else -> when (state) {
                "queued_at_owner" -> "Queued with the session's controller · not yet delivered"
                "not_delivered", "failed" -> "Delivery failed"
                "pending", "queued", "delivering", "dispatching" -> "Waiting for delivery"
                "delivered" -> if (receipt != null) "Delivery receipt recorded" else "Delivered state recorded · receipt unavailable"
                "unknown" -> "Delivery unconfirmed · acceptance unknown"
                "saved" -> "Saved · delivery not recorded"
                "superseded" -> "Replaced by a newer message"
                else -> "Inbox state: ${state.replace("_", " ")}"
            }
        }

        /**
         * Unlisted statuses are shown with underscores turned into spaces.
         */
        private fun turn(status: String): String = when (status) {
            "started", "in_progress", "in-progress", "running" -> "Its turn started"
            "completed" -> "Its turn finished"
            "failed" -> "Its turn failed"
            "interrupted" -> "Its turn stopped"
            else -> "Turn: ${status.replace("_", " ")}"
        }

        /** A reported detail is shown verbatim; otherwise the sentence is composed from
         *  the delivery path alone — the route must never promise acceptance, reading,
         *  or any next step. */
        private fun route(value: JsonElement?): String {
            // The caller passes the thread's route, or the target's route when the thread has
            // none.
            if (value == null || value.isNull) return "Route not reported by this server"
            // A non-empty detail is returned verbatim and skips the composed sentence.
            value["detail"].string?.takeIf { it.isNotEmpty() }?.let { return it }
            val machine = value["machine_label"].string
            val suffix = machine?.let { " ($it)" }.orEmpty()
            // For example, path "door", worker "asleep" and machine "m1" give "Waiting for its
            // machine (m1)". The hook path adds " on m1" instead of parentheses.
            return when (value["path"].string) {
                "door" -> when (value["worker"].string) {
                    "live" -> "Its machine is reachable now$suffix"
                    "asleep" -> "Waiting for its machine$suffix"
                    else -> "No worker reported for its machine$suffix"
                }
                "hook" -> "Reaches it through the session's own activity" + (machine?.let { " on $it" }.orEmpty())
                else -> "Route reported by the server"
            }
        }

        /**
         * hasReadAck is really whether read_at parsed to a time, not whether an acknowledgment
         * exists.
         */
        private fun reading(hasReadAck: Boolean, readAck: JsonElement?, targetSessionID: String?): String {
            // This check runs first. An acknowledgment without recipient_session_id also counts as
            // differing whenever the target has a session id.
            if (readAck != null && targetSessionID != null && readAck["recipient_session_id"].string != targetSessionID) return "Acknowledgment recorded · recipient identity differs"
            // A read time without an acknowledgment object falls through to "No read
            // acknowledgment recorded".
            return if (hasReadAck && readAck != null) "Recipient reported reading · self-reported" else if (readAck != null) "Acknowledgment recorded · read time unavailable" else "No read acknowledgment recorded"
        }
    }
}
