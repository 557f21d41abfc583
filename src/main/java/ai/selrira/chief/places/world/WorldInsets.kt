package ai.selrira.chief.places.world

import ai.selrira.chief.contract.pre

/** Insets at the page's four edges and the sheet, within the page's bounds. */
data class WorldInsets(
    val top: Double,
    val right: Double,
    val bottom: Double,
    val left: Double,
    val sheet: Double,
) {
    init {
        // NaN lies in no range, so it fails here too; of() takes raw values.
        pre(
            listOf(top, right, bottom, left).all { it in 0.0..2000.0 } &&
                sheet in 0.0..4000.0,
        ) {
            "insets within the page's bounds"
        }
    }

    companion object {
        fun of(
            top: Double,
            right: Double,
            bottom: Double,
            left: Double,
            sheet: Double,
        ): WorldInsets {
            // clamps into 0..max; values that are not finite become zero
            fun held(value: Double, max: Double): Double =
                if (value.isFinite()) value.coerceIn(0.0, max) else 0.0

            // Example: top -5 becomes 0, sheet 5000 becomes 4000, infinity becomes 0.
            return WorldInsets(
                held(top, 2000.0),
                held(right, 2000.0),
                held(bottom, 2000.0),
                held(left, 2000.0),
                held(sheet, 4000.0),
            )
        }
    }
}
