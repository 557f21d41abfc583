/*
 * Wraps one boolean flag in an immutable value.
 */
package ai.selrira.chief.places.spaces

/**
 * As a data class, instances with equal flags compare equal.
 */
data class AddedHere(
    val added: Boolean,
)
