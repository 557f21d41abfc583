/*
 * The invoke operator runs only with a SpaceBoardApi receiver, sends the stored ask's id with the
 * option, then returns null.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.BoardAsk
import ai.selrira.chief.client.places.SpaceBoardApi

// Answers the card with the chosen option.
private class AnswerCardAction(private val ask: BoardAsk, private val option: String) {
    suspend operator fun SpaceBoardApi.invoke(): Any? {
        answerCard(ask.id, option)
        return null
    }
}
