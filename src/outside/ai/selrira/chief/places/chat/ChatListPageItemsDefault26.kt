/*
 * Looks up the element of items at index and returns what key gives for it.
 */
package ai.selrira.chief.places.chat

import kotlin.jvm.internal.Lambda

class ChatListPageItemsDefault26(
    val key: (Any?) -> Any?,
    val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
