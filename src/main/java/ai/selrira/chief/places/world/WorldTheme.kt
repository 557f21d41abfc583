package ai.selrira.chief.places.world

import ai.selrira.chief.contract.pre

/**
 * The user's appearance preferences: theme, contrast, motion and text size.
 */
data class WorldTheme(
    val dark: Boolean,
    val highContrast: Boolean,
    val reducedMotion: Boolean,
    val textScale: Double,
) {
    /**
     * Both bounds are inclusive, so 0.5 and 4.0 pass.
     */
    init { pre(textScale in 0.5..4.0) { "a text scale the page takes" } }
}
