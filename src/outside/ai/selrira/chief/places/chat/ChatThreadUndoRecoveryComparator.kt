/*
 * Orders pairs by their integer second value only; first strings are ignored.
 */
package ai.selrira.chief.places.chat

private class ChatThreadUndoRecoveryComparator : Comparator<Pair<String, Int>> {
    override fun compare(first: Pair<String, Int>, second: Pair<String, Int>): Int = first.second compareTo second.second
}
