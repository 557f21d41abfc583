/*
 * Takes any item and always returns null, ignoring the argument.
 */
package ai.selrira.chief.places.chat

import kotlin.jvm.internal.Lambda

object ChatListPageItemsDefault21 : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
