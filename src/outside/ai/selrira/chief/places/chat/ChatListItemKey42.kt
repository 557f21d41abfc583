/*
 * Maps a lazy list index to the key of the item there.
 */
package ai.selrira.chief.places.chat

class ChatListItemKey42(@JvmField val key: (Any?) -> Any?, @JvmField val items: List<Any?>) : Function1<Int, Any?> {
  override fun invoke(p1: Int): Any? = key(items[p1])
}
