package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardAction

/**
 * Runs a pending card's action: `check_again` asks for a fresh check, anything else resumes the
 * agent.
 */
internal suspend fun runCardAction(
    chat: ChatModel,
    card: Card,
    action: String,
) {
    // Any value other than "check_again", including an empty or unknown one, resumes the agent.
    val cardAction =
        when (action) {
            "check_again" -> CardAction.CHECK_AGAIN
            else -> CardAction.RESUME_AGENT
        }
    chat.act(card = card, action = cardAction)
}
