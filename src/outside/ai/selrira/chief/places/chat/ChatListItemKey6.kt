/*
 * Looks up the item at an index and returns its key.
 */
package ai.selrira.chief.places.chat

class ChatListItemKey6(@JvmField val key: (Any?) -> Any?, @JvmField val items: List<Any?>) : Function1<Int, Any?> {
  override fun invoke(p1: Int): Any? = key(items[p1])
}
