/*
 * Function object that ignores its argument and always returns null.
 */
package ai.selrira.chief.places.chat

object DiscardedSectionKeyLambda : (Any?) -> Nothing? {

    override fun invoke(it: Any?): Nothing? = null
}
