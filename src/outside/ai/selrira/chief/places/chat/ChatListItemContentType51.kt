/*
 * Maps a lazy list index to the content type of the item there.
 */
package ai.selrira.chief.places.chat

class ChatListItemContentType51(@JvmField val contentType: (Any?) -> Any?, @JvmField val items: List<Any?>) : Function1<Int, Any?> {
  override fun invoke(p1: Int): Any? = contentType(items[p1])
}
