package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityAsk

/**
 * A security question about one row of a space, with the setting it asks for and its words.
 */
data class SecurityRowAsk(
    val space: String,
    val rowId: String,
    val ask: SecurityAsk,
    val to: Boolean,
    val words: String,
)
