/*
 * Ignores its argument and returns null for every input.
 */
package ai.selrira.chief.places.chat

object ChatListNullItem41 : Function1<Any?, Nothing?> {
  override fun invoke(it: Any?): Nothing? = null
}
