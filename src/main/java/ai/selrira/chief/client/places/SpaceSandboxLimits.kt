/*
 * Holds caps on a sandbox's CPUs, memory, run time and disk. of reads each cap from JSON and swaps
 * any missing or out-of-range value for the one in DEFAULTS, so its result always passes the init
 * check.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.number
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** Caps on a sandbox's resources; [of] uses the default for any missing or out-of-range field. */
data class SpaceSandboxLimits(
    val cpus: Int,
    val memoryGb: Double,
    val minutes: Int,
    val diskGb: Double,
) {
    init {
        pre(valid(cpus, memoryGb, minutes, diskGb)) {
            "1 to 64 CPUs, 0.25 to 256 GB of memory, 1 to 1440 minutes, 0.0625 to 1024 GB of disk"
        }
    }

    companion object {
        /**
         * DEFAULTS goes through the same init check, so these values must stay inside the ranges.
         */
        val DEFAULTS = SpaceSandboxLimits(2, 4.0, 60, 10.0)

        /**
         * The bounds are inclusive and are repeated field by field in of, so a change here needs
         * the same change there.
         */
        fun valid(cpus: Int, memoryGb: Double, minutes: Int, diskGb: Double): Boolean =
            cpus in 1..64 && memoryGb in 0.25..256.0 && minutes in 1..1440 && diskGb in 0.0625..1024.0

        /**
         * Example: {"cpus": 100, "memoryGb": 8} gives 2 CPUs (100 is out of range), 8.0 GB of
         * memory, 60 minutes and 10.0 GB of disk.
         */
        fun of(value: JsonElement?): SpaceSandboxLimits = SpaceSandboxLimits(
            cpus = value["cpus"].int?.takeIf { it in 1..64 } ?: DEFAULTS.cpus,
            memoryGb = value["memoryGb"].number?.takeIf { it in 0.25..256.0 } ?: DEFAULTS.memoryGb,
            minutes = value["minutes"].int?.takeIf { it in 1..1440 } ?: DEFAULTS.minutes,
            diskGb = value["diskGb"].number?.takeIf { it in 0.0625..1024.0 } ?: DEFAULTS.diskGb,
        )
    }
}
