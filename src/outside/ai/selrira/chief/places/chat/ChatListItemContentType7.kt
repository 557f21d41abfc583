/*
 * Looks up the item at an index and returns its content type.
 */
package ai.selrira.chief.places.chat

class ChatListItemContentType7(@JvmField val contentType: (Any?) -> Any?, @JvmField val items: List<Any?>) : Function1<Int, Any?> {
  override fun invoke(p1: Int): Any? = contentType(items[p1])
}
