/*
 * Returns the key the given function assigns to the row at a list index.
 */
package ai.selrira.chief.places.chat

internal class ChatThreadBodyItemKeys(
    private val key: Function1<ChatThreadRow?, Any?>,
    private val items: List<ChatThreadRow?>
) : Function1<Int, Any?> {
    public override fun invoke(p1: Int): Any? = key(items[p1])
}
