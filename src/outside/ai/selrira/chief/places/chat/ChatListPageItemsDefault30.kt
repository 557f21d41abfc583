/*
 * Turns an index into a key by applying key to items[index]; the index must be in range.
 */
package ai.selrira.chief.places.chat

import kotlin.jvm.internal.Lambda

class ChatListPageItemsDefault30(
    val key: (Any?) -> Any?,
    val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
