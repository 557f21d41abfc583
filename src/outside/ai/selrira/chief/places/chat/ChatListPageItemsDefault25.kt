/*
 * Returns null for whatever item it gets, using nothing from the argument.
 */
package ai.selrira.chief.places.chat

import kotlin.jvm.internal.Lambda

object ChatListPageItemsDefault25 : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
