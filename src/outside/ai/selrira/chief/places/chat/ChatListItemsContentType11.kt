/*
 * Maps a lazy-list index to the content type of the placed chat at that index.
 */
package ai.selrira.chief.places.chat

import kotlin.jvm.internal.Lambda

class ChatListItemsContentType11(
    val contentType: Function1<Any?, Any?>,
    val items: List<ChatModel.Placed>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
