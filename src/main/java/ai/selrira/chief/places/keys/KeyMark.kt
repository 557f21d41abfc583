package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.ServiceMark
import ai.selrira.chief.theme.ChiefIcon

/**
 * How a service renders on the keys page: its stored logo, a ChiefIcon, or its brand letter. A
 * service without a stored logo falls back to its letter.
 */
sealed class KeyMark {
    /**
     * Keeps the brand letter next to the path, so a logo can still fall back to its letter.
     */
    data class Logo(val path: String, val letter: String) : KeyMark()
    data class Icon(val icon: ChiefIcon) : KeyMark()
    data class Letter(val letter: String) : KeyMark()

    companion object {
        /**
         * A null path yields Letter. Icon is never produced here.
         */
        fun of(mark: ServiceMark): KeyMark =
            mark.path?.let { Logo(it, mark.letter) } ?: Letter(mark.letter)
    }
}
