/*
 * Parses one progress update from JSON and returns null instead of throwing when a required field
 * is missing or out of range. Optional parts (label, reason, plan entries) are dropped one by one
 * instead of failing the update. The computed properties classify the parsed state for callers.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.long
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import java.time.Instant
import kotlinx.serialization.json.JsonElement

data class CollaborationProgress(
    val seq: Long,
    val at: Instant,
    val text: String,
    val state: String,
    val step: CollaborationStep?,
    val label: String?,
    val reason: String?,
    val final: Boolean,
    val plan: List<CollaborationPlanStep>
) {
    /**
     * Both conditions must hold, so a waiting_on_person update with any other label, or none, is
     * not counted.
     */
    val waitingOnYou: Boolean get() = state == "waiting_on_person" && label == "Waiting on you"
    /**
     * Every state except the two terminal ones counts as going, including blocked and
     * waiting_on_person.
     */
    val going: Boolean get() = state != "done" && state != "failed"

    companion object {
        val STATES = setOf("working", "waiting_on_person", "blocked", "done", "failed")

        fun of(element: JsonElement?): CollaborationProgress? {
            if (element == null || element.isNull || element.obj == null) return null
            val sequence = element["seq"].long?.takeIf { it > 0 } ?: return null
            val at = element["at"].string?.let(ChiefTime::date) ?: return null
            val text = element["text"].string?.takeIf { it.length in 1..1000 } ?: return null
            val state = element["state"].string?.takeIf { it in STATES } ?: return null
            // A bare return null inside this lambda leaves of() itself, so a malformed step object
            // throws away the whole update, while a step that is not an object just yields null.
            // Example: done 3 with total 2 fails the range check.
            val step = element["step"].takeIf { it.obj != null }?.let { raw ->
                val done = raw["done"].int ?: return null
                val total = raw["total"].int ?: return null
                if (total !in 1..1000 || done !in 0..total) return null
                CollaborationStep(
                    done,
                    total,
                    raw["name"].string?.takeIf { it.isNotBlank() && it.length <= 1000 }
                )
            }
            // The label text is only taken when the server marks it as derived.
            val blocked = element["blockedLabel"].takeIf { it["derived"].bool == true }
            val blockedText = blocked?.get("text")
                .string
                ?.takeIf { it.length <= 1000 }
            // Only the first 50 plan entries are looked at, and invalid ones are skipped without
            // being replaced, so fewer than 50 may remain.
            val planned = element["plan"]["steps"].array.orEmpty().take(50).mapNotNull { item ->
                val id = item["id"].string?.takeIf { it.length in 1..200 }
                    ?: return@mapNotNull null
                val name = item["name"].string?.takeIf { it.length in 1..1000 }
                    ?: return@mapNotNull null
                CollaborationPlanStep(id, name)
            }
            return CollaborationProgress(
                sequence,
                at,
                text,
                state,
                step,
                blockedText,
                element["reason"].string?.takeIf { it.length <= 4000 },
                element["final"].bool == true,
                planned
            )
        }
    }
}
