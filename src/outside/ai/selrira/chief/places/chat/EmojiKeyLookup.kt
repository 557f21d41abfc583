/*
 * Maps a grid index to the key of that list item.
 */
package ai.selrira.chief.places.chat

private class EmojiKeyLookup<T>(
    val key: (T) -> Any,
    val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
