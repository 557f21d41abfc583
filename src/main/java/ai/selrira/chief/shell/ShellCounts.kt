/*
 * Holds non-negative badge counts for four places and looks them up by place, giving 0 for any
 * other place.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.contract.pre

/** The counts the chrome badges. */
data class ShellCounts(
    val conversations: Int = 0,
    val activity: Int = 0,
    val waiting: Int = 0,
    val spaces: Int = 0,
) {
    init {
        pre(listOf(conversations, activity, waiting, spaces).all { it >= 0 }) { "counts are not negative" }
    }

    operator fun get(place: Place): Int = when (place) {
        Place.CONVERSATIONS -> conversations
        Place.WAITING -> waiting
        Place.ACTIVITY -> activity
        Place.SPACES -> spaces
        else -> 0
    }
}
