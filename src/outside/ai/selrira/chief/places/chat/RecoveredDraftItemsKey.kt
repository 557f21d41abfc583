/*
 * Maps a list index to the key computed for the item there.
 */
package ai.selrira.chief.places.chat

private class RecoveredDraftItemsKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = key.invoke(items[p1])
}
