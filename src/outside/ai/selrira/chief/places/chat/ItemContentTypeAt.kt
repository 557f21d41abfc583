/*
 * Maps a list index to its item's content type via contentType.
 */
package ai.selrira.chief.places.chat

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(p1: Int): Any? = contentType(items[p1])
}
