/*
 * Maps a grid index to the content type of that list item.
 */
package ai.selrira.chief.places.chat

private class EmojiContentTypeLookup<T>(
    val contentType: (T) -> Any?,
    val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
