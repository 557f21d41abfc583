/*
 * Turns an item-based key function into an index-based one over placed chats.
 */
package ai.selrira.chief.places.chat

import kotlin.jvm.internal.Lambda

class ChatListItemsKey10(
    val key: Function1<Any?, Any?>,
    val items: List<ChatModel.Placed>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
