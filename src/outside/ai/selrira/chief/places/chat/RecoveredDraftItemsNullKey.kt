/*
 * Function that ignores its argument and always returns null.
 */
package ai.selrira.chief.places.chat

private class RecoveredDraftItemsNullKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?) = null as Any?
}
