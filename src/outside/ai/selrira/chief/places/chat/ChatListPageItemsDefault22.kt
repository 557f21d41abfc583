/*
 * Maps an index to key applied to that element of items; an out-of-range index throws.
 */
package ai.selrira.chief.places.chat

import kotlin.jvm.internal.Lambda

class ChatListPageItemsDefault22(
    val key: (Any?) -> Any?,
    val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
