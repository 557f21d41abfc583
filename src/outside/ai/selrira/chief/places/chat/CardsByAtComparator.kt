package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card

import java.time.Instant
import java.util.Comparator

import kotlin.comparisons.compareValues

class CardsByAtComparator : Comparator<Card> {
    override fun compare(a: Card, b: Card): Int =
        compareValues(a.at ?: Instant.EPOCH, b.at ?: Instant.EPOCH)
}
