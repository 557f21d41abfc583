/*
 * Sorts chat attentions by comparing only their kind values, so attentions with equal kinds
 * compare as equal.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.places.chat.ChatAttention

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders attentions by their kind. */
class AttentionKindComparator : Comparator<ChatAttention> {
    override fun compare(a: ChatAttention, b: ChatAttention): Int {
        // compareValues places a null kind before any non-null kind.
        return compareValues(a.kind, b.kind)
    }
}
