package ai.selrira.chief.shell

import ai.selrira.chief.theme.ChiefIcon

/**
 * What an empty shell says instead of a blank screen.
 *
 * Position: pure value, no Android dependency.
 * Dependency: the ChiefIcon key it names, nothing else.
 */
class EmptyWords(
    /** The glyph that stands for the place. */
    val icon: ChiefIcon,
    val accent: Boolean,
    val title: String,
    val message: String,
)
