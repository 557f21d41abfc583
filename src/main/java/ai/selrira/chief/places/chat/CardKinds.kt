package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card

/**
 * Whether a card carries a lesson or a quieter.
 */
internal object CardKinds {
    /**
     * True when the card has a lesson, a quieter, or both.
     */
    fun owns(card: Card): Boolean {
        val reflection = card.lesson != null
        val decision = card.quieter != null
        return reflection || decision
    }
}
