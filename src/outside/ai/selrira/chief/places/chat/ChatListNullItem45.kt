/*
 * Returns null for any argument, including null itself.
 */
package ai.selrira.chief.places.chat

object ChatListNullItem45 : Function1<Any?, Nothing?> {
  override fun invoke(it: Any?): Nothing? = null
}
