/*
 * Turns the Cloud buddy's JSON answer into a CloudPanel, mapping every field to a fixed set of
 * values or a bounded value instead of failing. Unknown or missing strings fall back to a default,
 * counts missing or below zero become zero, and free text goes through OverviewRead.words with a
 * per-field limit. Only the model, spend, readiness and session fields can end up null.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.max

/** What the Cloud buddy shows: its state and choice, the model and providers, who is answering
 * and why it is waiting, the machines, today's answers against the limit, the spend, its
 * readiness, and the native sessions. */
class CloudPanel(
    val state: String,          // "on" | "off" | "signed_out"
    val choice: String,         // "on" | "off" | "default"
    val offered: Boolean,
    val model: String?,         // the model, or absent
    val providers: List<String>,
    val answering: String,      // "machine" | "cloud" | "waiting"
    val waitingReason: String?,
    val machinesOnline: Int,
    val machines: Int,
    val answeredToday: Int,
    val limitToday: Int,
    val spentUsd: Double?,
    val spentDays: Int,
    val canAnswer: Boolean?,
    val readinessReason: String?,
    val nativeSession: String?,
    val nativeSessions: List<Pair<String, String>>?,
) {
    companion object {
        /**
         * State, choice and answering keep only their listed values, so "paused" becomes "off",
         * "default" and "waiting" respectively. Providers and sessions are cut to 10 and 100
         * entries before bad ones are dropped, so a dropped entry is not replaced by a later one.
         * spentUsd is read only from a JSON number that is not negative, so 4.5 gives 4.5, while
         * "4.5" as a string and -1 give null.
         */
        fun of(answer: JsonElement): CloudPanel = CloudPanel(
            state = answer["state"]?.string?.takeIf { it == "on" || it == "signed_out" } ?: "off",
            choice = answer["choice"]?.string?.takeIf { it == "on" || it == "off" } ?: "default",
            offered = answer["offered"]?.bool == true,
            model = OverviewRead.words(answer["model"], 120),
            providers = (answer["providers"]?.array ?: emptyList()).take(10)
                .mapNotNull { OverviewRead.words(it, 120) },
            answering = answer["answering"]?.string?.takeIf { it == "machine" || it == "cloud" } ?: "waiting",
            waitingReason = OverviewRead.words(answer["waitingReason"], 40),
            machinesOnline = max(0, answer["machinesOnline"]?.int ?: 0),
            machines = max(0, answer["machines"]?.int ?: 0),
            answeredToday = max(0, answer["today"]?.get("answered")?.int ?: 0),
            limitToday = max(0, answer["today"]?.get("limit")?.int ?: 0),
            spentUsd = (answer["spentUsd"] as? JsonPrimitive)
                ?.takeIf { !it.isString }?.content?.toDoubleOrNull()?.takeIf { it >= 0 },
            spentDays = max(0, answer["spentDays"]?.int ?: 0),
            canAnswer = answer["readiness"]?.get("canAnswer")?.bool,
            readinessReason = OverviewRead.words(answer["readiness"]?.get("reason"), 40),
            nativeSession = OverviewRead.words(answer["nativeSession"], 300),
            nativeSessions = answer["nativeSessions"]?.array?.take(100)?.mapNotNull { s ->
                val key = OverviewRead.words(s["factKey"], 300) ?: return@mapNotNull null
                // A session with no usable label shows its factKey as its label.
                key to (OverviewRead.words(s["label"], 300) ?: key)
            },
        )
    }
}
