/*
 * Looks up the row at a list index and returns the content type the given function assigns it.
 */
package ai.selrira.chief.places.chat

internal class ChatThreadBodyItemContentTypes(
    private val contentType: Function1<ChatThreadRow?, Any?>,
    private val items: List<ChatThreadRow?>
) : Function1<Int, Any?> {
    public override fun invoke(p1: Int): Any? = contentType(items[p1])
}
