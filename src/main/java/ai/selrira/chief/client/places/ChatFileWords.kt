/*
 * Turns byte counts into text with decimal units and builds the over-limit message, which takes
 * its figure from size.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre
import java.util.Locale

/**
 * Pure wording for the bounded file affordance.
 *
 * It carries no application state.
 */
object ChatFileWords {
    fun size(bytes: Long): String {
        pre(bytes >= 0) { "a count of bytes" }
        return when {
            bytes < 1_000 -> "$bytes bytes"
            // Rounds to whole kilobytes, so 999,999 bytes gives 1000 KB rather than moving up to
            // MB.
            bytes < 1_000_000 ->
                "${maxOf(1L, Math.round(bytes / 1_000.0))} KB"
            else -> {
                val megabytes = bytes / 1_000_000.0
                // Below 10 MB one decimal is kept, and Locale.ROOT fixes the decimal mark as a
                // dot, so 2,500,000 bytes gives 2.5 MB.
                if (megabytes < 10.0) {
                    "%.1f MB".format(Locale.ROOT, megabytes)
                } else {
                    "${Math.round(megabytes)} MB"
                }
            }
        }
    }

    fun tooLarge(name: String, bytes: Long): String {
        // 25 MB upper bound for a single file
        pre(bytes > 26_214_400L) { "a file over the limit" }
        // An empty name falls back to a placeholder, and a longer name is cut at 80 code points so
        // a surrogate pair is never split.
        val safeName = name.ifEmpty { "This file" }.let {
            if (it.codePointCount(0, it.length) > 80) {
                it.substring(0, it.offsetByCodePoints(0, 80))
            } else {
                it
            }
        }
        return "$safeName is ${size(bytes)}; files can be up to 25 MB"
    }
}
