/*
 * Closed set of choices: listed sources only, everything, or nothing.
 */
package ai.selrira.chief.client.places

sealed class KeyRemembering {
    data class Only(val sources: List<*>) : KeyRemembering()
    object Everything : KeyRemembering()
    object Nothing : KeyRemembering()
}
