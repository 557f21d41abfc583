/*
 * Bundles a service name with its untyped card and offer lists.
 */
package ai.selrira.chief.client.places

data class MadeWith(
    val service: String,

    val cards: List<Any?>,

    val offers: List<Any?>,
)
