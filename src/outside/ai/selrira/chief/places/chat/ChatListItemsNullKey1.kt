/*
 * Item function that yields null for every input, including null.
 */
package ai.selrira.chief.places.chat

import kotlin.jvm.internal.Lambda

object ChatListItemsNullKey1 : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
