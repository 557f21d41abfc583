package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardAction
import ai.selrira.chief.client.places.CardOption
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

/**
 * The answers a card offers: the ones to draw and the reserved ones.
 */
internal object CardAnswers {

    /** Labels that name an action rather than an answer. */
    private val ACTION_WORDS = setOf("answer", "dismiss", "snooze")

    /**
     * The choice buttons to draw: the card's options without the reserved ones.
     */
    fun authored(card: Card): List<CardOption> {
        // Reserved options become actions elsewhere, so they never show as choice buttons.
        val real = card.options.filterNot(::reserved)
        // Every drawn answer is one of the card's own, and none is reserved.
        check(ContractKind.POSTCONDITION, real.none(::reserved) && real.all(card.options::contains)) {
            "only the card's own answers"
        }
        return real
    }

    /** The option labelled "Dismiss", ignoring case and surrounding spaces, if there is one. */
    fun reservedDismiss(card: Card): CardOption? = card.options.firstOrNull { opt -> opt.label.trim().equals("Dismiss", ignoreCase = true) }

    /**
     * Whether an option is reserved: labelled "Dismiss" in any case, or exactly
     * one of the action words.
     */
    private fun reserved(option: CardOption): Boolean {
        val mine = option.label.trim()
        // Only "Dismiss" ignores case. The action words match exactly after trimming, so "answer"
        // is reserved but "Answer" is not.
        return mine.equals("Dismiss", ignoreCase = true) || mine in ACTION_WORDS
    }

    /**
     * Dismiss the card: through its own dismiss action when it offers one,
     * otherwise by answering its reserved "Dismiss" option, if it has one.
     */
    suspend fun dismiss(
        card: Card,
        model: ChatModel,
    ) {
        // A card's own dismiss action wins over a "Dismiss" option. When it has neither, this does
        // nothing.
        when {
            card.offers("dismiss") -> {
                model.act(card, CardAction.DISMISS)
            }
            else -> {
                reservedDismiss(card)?.let { dismiss ->
                    model.answer(card, dismiss)
                }
            }
        }
    }
}
