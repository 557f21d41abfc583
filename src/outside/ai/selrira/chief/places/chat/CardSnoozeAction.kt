package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import java.time.Instant

internal class CardSnoozeAction(private val chat: ChatModel, private val card: Card, private val until: Instant) {
  /**
   * Suspending; asks the chat model to snooze this card until the given instant.
   */
  suspend operator fun invoke() {
    chat.snooze(card, until)
  }
}
