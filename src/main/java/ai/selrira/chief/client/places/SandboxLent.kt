/*
 * Holds one named lending's resource limits; every construction passes the init check, and the
 * companion's of builds one from JSON, returning null when a required field is absent, unreadable
 * or out of range.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.number
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** A named lending, with its limits. */
public class SandboxLent(
    public val capId: String,
    public val label: String,
    public val cpus: Int,
    public val memoryGb: Double,
    public val minutes: Int,
    public val diskGb: Double,
    public val runsPerHour: Int,
    public val asksFirst: Boolean,
    public val people: Int,
) {
    /**
     * People may be zero; every other number must be positive and the label non-empty.
     */
    init {
        pre(
            label.isNotEmpty() && cpus > 0 && memoryGb > 0 && minutes > 0 && diskGb > 0 &&
                runsPerHour > 0 && people >= 0,
        ) { "a named lending, with its limits" }
    }

    public companion object {
        /** Null whenever the shape is wrong. */
        public fun of(value: JsonElement): SandboxLent? {
            val o = OverviewRead
            // Each required number also has an upper bound, so cpus of 2000 gives null; asksFirst
            // is true only for a JSON true, and people falls back to 0 when missing or outside
            // 0..100000 rather than rejecting.
            return SandboxLent(
                capId = o.words(value["capId"], 64) ?: return null,
                label = o.words(value["label"], 200) ?: return null,
                cpus = value["cpus"].int?.takeIf { it in 1..1024 } ?: return null,
                memoryGb = value["memoryGb"].number?.takeIf { it > 0 && it <= 1e6 } ?: return null,
                minutes = value["minutes"].int?.takeIf { it in 1..100_000 } ?: return null,
                diskGb = value["diskGb"].number?.takeIf { it > 0 && it <= 1e7 } ?: return null,
                runsPerHour = value["runsPerHour"].int?.takeIf { it in 1..100_000 } ?: return null,
                asksFirst = value["asksFirst"].bool == true,
                people = value["people"].int?.takeIf { it in 0..100_000 } ?: 0,
            )
        }
    }
}
