/*
 * Key function that returns null for every item passed.
 */
package ai.selrira.chief.places.chat

private object EmojiDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
