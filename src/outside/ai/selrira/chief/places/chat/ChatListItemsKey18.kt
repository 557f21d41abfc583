/*
 * Turns an item-based key function into an index-based one over directory spaces; a bad index
 * throws.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectorySpace

import kotlin.jvm.internal.Lambda

class ChatListItemsKey18(
    val key: Function1<Any?, Any?>,
    val items: List<DirectorySpace>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
