package ai.selrira.chief.app

/**
 * The "open card" action: opens the given card of the given conversation.
 */
internal class SignedInOpenCardAction(
    private val model: ChiefAppModel,
    private val card: String,
    private val conversation: String,
) {
    operator fun invoke() {
        // This always passes false as the third argument of openCard.
        model.openCard(card, conversation, false)
    }
}
