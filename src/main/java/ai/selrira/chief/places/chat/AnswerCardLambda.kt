package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.HeldAllow
import ai.selrira.chief.client.HeldDraft
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.AgentSetupOutcome
import ai.selrira.chief.client.places.Card
import ai.selrira.chief.client.places.CardOption

suspend fun ChatModel.answerCard(
    api: ChiefApi,
    card: Card,
    option: CardOption,
    givesAccess: Boolean,
): Pair<String, Boolean>? {
    val body = api.chat.answer(
        cardId = card.id,
        option = option.id,
        authorizationReview = card.authorizationReview,
        acknowledgesContentAccess = option.gives || givesAccess,
    )
    if (card.companyInboxReview && option.id == "send") {
        if (body["status"].string == "held") {
            val held = HeldDraft.of(body, card.id)?.takeIf {
                it.receipt.undoTool == "chief_card_answer"
            } ?: throw ChiefError.unreadable("chief_card_answer")
            showHeldDraft(card, held)
            return null
        }
        val sentCard = body["card"]
        if (sentCard["state"].string == "waiting") {
            cardResults += card.id to "Sending reply"
            return null
        }
        if (sentCard["answer"].string != "Sent") throw ChiefError.unreadable("chief_card_answer")
        return "Sent" to true
    }
    HeldAllow.of(body)?.let {
        holdCard(card, option, it, api)
        return null
    }
    if (card.source == "chief" && (
            body["card"]["state"].string != "answered" || body["card"]["answer"].string != option.id
            )
    ) {
        throw ChiefError(
            code = ChiefError.Code.UNREADABLE,
            message = "The decision response could not be verified. Open People to check its state.",
        )
    }
    val setupOutcome = AgentSetupOutcome.from(body["card"]["setupOutcome"])
    if (setupOutcome != null) return setupOutcome.message to !setupOutcome.failed
    if (option.id == "yes" && option.label == "Set it up")
        return "Decision recorded · setup status unavailable" to false
    return outcome(api, card, option)
}
