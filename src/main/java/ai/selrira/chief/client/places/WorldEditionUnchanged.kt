/*
 * Records an unchanged edition's revision with its observedAt and expiresAt strings.
 */
package ai.selrira.chief.client.places

data class WorldEditionUnchanged(
    val revision: String,
    val observedAt: String,
    val expiresAt: String,
)
