/*
 * Always yields null; the item passed in is never read.
 */
package ai.selrira.chief.places.chat

import kotlin.jvm.internal.Lambda

object ChatListPageItemsDefault33 : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
