package ai.selrira.chief.places.memory

import ai.selrira.chief.contract.pre

import java.text.NumberFormat

/**
 * Counts written out for reading, grouped by the default locale.
 */
internal object MemoryCounts {
    /** "1 session" / "4,637 sessions", grouped by the default locale. */
    fun of(count: Int, singular: String, plural: String): String {
        pre(count >= 0) { "a count is not negative" }
        // Only exactly one takes the singular, so zero reads "0 sessions".
        return "${grouped(count)} ${if (count == 1) singular else plural}"
    }

    /** The count with the default locale's digit grouping. */
    fun grouped(n: Int): String {
        // Grouping follows the default locale, so 4637 may read "4,637", "4.637" or another form.
        return NumberFormat.getIntegerInstance().format(n)
    }
}
