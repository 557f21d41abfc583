/*
 * Holds a private function object that maps every input, null included, to null.
 */
package ai.selrira.chief.places.chat

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(i: Any?): Nothing? = null
}
