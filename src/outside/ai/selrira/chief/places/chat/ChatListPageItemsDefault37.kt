/*
 * Ignores its single argument and returns null in all cases.
 */
package ai.selrira.chief.places.chat

import kotlin.jvm.internal.Lambda

object ChatListPageItemsDefault37 : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
