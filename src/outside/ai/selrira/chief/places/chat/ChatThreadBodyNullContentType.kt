/*
 * Content-type function that ignores its argument and always returns null.
 */
package ai.selrira.chief.places.chat

internal object ChatThreadBodyNullContentType : Function1<Any?, Nothing?> {
    public override fun invoke(p1: Any?): Nothing? = null
}
