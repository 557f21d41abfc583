/*
 * Maps a lazy-list index to a content type by applying contentType to items[index]; out-of-range
 * indexes throw.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectorySpace

import kotlin.jvm.internal.Lambda

class ChatListItemsContentType19(
    val contentType: Function1<Any?, Any?>,
    val items: List<DirectorySpace>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
