/*
 * Reads items at index and passes that element to contentType, returning its answer unchanged.
 */
package ai.selrira.chief.places.chat

import kotlin.jvm.internal.Lambda

class ChatListPageItemsDefault35(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
