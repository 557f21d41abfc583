/*
 * A one-argument function whose result is null for every input.
 */
package ai.selrira.chief.places.chat

import kotlin.jvm.internal.Lambda

object ChatListPageItemsDefault29 : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
