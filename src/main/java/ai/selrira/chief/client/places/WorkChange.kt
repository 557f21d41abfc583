/*
 * Describes a single change to one computer's settings as one of five variants: turning a tool on
 * or off, setting its model and effort, moving it by an amount, allowing the API key with an
 * optional dollar cap, or switching auto-connect. Each variant is an immutable value with
 * field-by-field equality. The json method turns any variant into the request body for one device.
 * It first requires the device id to pass AgentsPlaceApi.isUuid, then builds an object holding
 * deviceId and exactly one change key, and checks that count as a postcondition before returning
 * it.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** A change to a computer's settings. */
sealed class WorkChange {
    /** Turns an agent tool on or off at a computer. */
    class Use(
        val harness: String,
        val on: Boolean,
    ) : WorkChange() {
        /**
         * Two Use changes are equal only when both the harness and the on flag match, so on and
         * off for the same harness are different changes.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Use) return false

            if (harness != other.harness) return false
            if (on != other.on) return false

            return true
        }

        override fun hashCode(): Int {
            var result = harness.hashCode()
            result = 31 * result + on.hashCode()
            return result
        }

        override fun toString(): String {
            return "Use(harness=" + harness + ", on=" + on + ")"
        }
    }

    /** Sets an agent tool's model and effort on a computer. */
    class Thinking(
        val harness: String,
        val model: String?,
        val effort: String?,
    ) : WorkChange() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Thinking) return false

            if (harness != other.harness) return false
            if (model != other.model) return false
            if (effort != other.effort) return false

            return true
        }

        /**
         * A null model or effort contributes 0, so Thinking(h, null, null) hashes to h.hashCode()
         * times 961.
         */
        override fun hashCode(): Int {
            var result = harness.hashCode()
            result = 31 * result + (model?.hashCode() ?: 0)
            result = 31 * result + (effort?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Thinking(harness=" + harness + ", model=" + model + ", effort=" + effort + ")"
        }
    }

    /** Moves an agent tool on a computer by the given amount. */
    class Move(
        val harness: String,
        val by: Int,
    ) : WorkChange() {
        /**
         * Equal only when the harness and the amount match, so moving the same harness by 1 and by
         * 2 are different changes.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Move) return false

            if (harness != other.harness) return false
            if (by != other.by) return false

            return true
        }

        override fun hashCode(): Int {
            var result = harness.hashCode()
            result = 31 * result + by.hashCode()
            return result
        }

        override fun toString(): String {
            return "Move(harness=" + harness + ", by=" + by + ")"
        }
    }

    /** Allows or denies the API key at a computer, with an optional cap in US dollars. */
    class ApiKey(
        val allowed: Boolean,
        val capUsd: Int?,
    ) : WorkChange() {
        /**
         * capUsd is compared null-aware, so a change with no cap never equals one with any numeric
         * cap.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ApiKey) return false

            if (allowed != other.allowed) return false
            if (capUsd != other.capUsd) return false

            return true
        }

        override fun hashCode(): Int {
            var result = allowed.hashCode()
            result = 31 * result + (capUsd?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "ApiKey(allowed=" + allowed + ", capUsd=" + capUsd + ")"
        }
    }

    /** Turns auto-connect on or off. */
    class AutoConnect(
        val on: Boolean,
    ) : WorkChange() {
        /**
         * A single flag decides equality, so all AutoConnect(true) values are interchangeable.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AutoConnect) return false

            if (on != other.on) return false

            return true
        }

        override fun hashCode(): Int {
            return on.hashCode()
        }

        override fun toString(): String {
            return "AutoConnect(on=" + on + ")"
        }
    }

    /** Wire body, for the one computer it changes. */
    fun json(deviceId: String): JsonObject {
        // Rejects any device id that AgentsPlaceApi.isUuid does not accept, before any body is
        // built.
        pre(AgentsPlaceApi.isUuid(deviceId)) { "a computer by its device id" }
        // The when is an expression over a sealed class and must be exhaustive, so a new
        // WorkChange variant will not compile until it gets a branch here.
        val body =
            when (this) {
                is Use ->
                    ChiefJson.objectOf(
                        "deviceId" to deviceId,
                        "tools" to listOf(mapOf("harness" to harness, "on" to on)),
                    )
                is Thinking ->
                    ChiefJson.objectOf(
                        "deviceId" to deviceId,
                        "tools" to
                            listOf(
                                ChiefJson.objectOf(
                                    "harness" to harness,
                                    "model" to (model ?: JsonNull),
                                    "effort" to (effort ?: JsonNull),
                                ),
                            ),
                    )
                is Move ->
                    ChiefJson.objectOf(
                        "deviceId" to deviceId,
                        "move" to mapOf("harness" to harness, "by" to by),
                    )
                is ApiKey ->
                    ChiefJson.objectOf(
                        "deviceId" to deviceId,
                        "apiKey" to ChiefJson.objectOf("allowed" to allowed, "capUsd" to capUsd),
                    )
                is AutoConnect -> ChiefJson.objectOf("deviceId" to deviceId, "autoConnect" to on)
            }
        // Every branch pairs deviceId with one change key. For example, Move("x", 2) gives
        // deviceId plus move {harness x, by 2}, which is size 2. Thinking writes a null model or
        // effort as JsonNull, so those keys stay inside its tool entry and do not change the
        // top-level count.
        check(ContractKind.POSTCONDITION, body.size == 2) { "the computer and one change" }
        return body
    }
}
