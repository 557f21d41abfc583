/*
 * Content-type function that returns null for every item passed.
 */
package ai.selrira.chief.places.chat

private object EmojiDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
