/*
 * Label and value pair for one fact, with an optional left number.
 */
package ai.selrira.chief.places.caps

data class CapFactValue(
    val label: String,
    val value: String,
    val left: Double? = null,
)
