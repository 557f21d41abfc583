/*
 * Pairs a gallery card with the URL used to open it.
 */
package ai.selrira.chief.client.places

data class KeyOffer(
    val card: GalleryCard,
    val openUrl: String,
)
