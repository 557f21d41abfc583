/*
 * Applies contentType to the element at the given index of items and returns the result.
 */
package ai.selrira.chief.places.chat

import kotlin.jvm.internal.Lambda

class ChatListPageItemsDefault31(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
