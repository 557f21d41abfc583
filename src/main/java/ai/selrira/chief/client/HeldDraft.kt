package ai.selrira.chief.client

import kotlinx.serialization.json.JsonElement

/**
 * A held draft: inside the undo window the server withholds a decision on a card that carried a
 * draft, and returns the receipt whose undo reverses it.
 *
 * The decision's action is read either flat (`action`) or from the `effect` echo (`effect.action`).
 * The undo is offered only when the action, the undo tool, its input and the card all agree.
 */
data class HeldDraft(val action: String, val receipt: HeldAllow) {
    companion object {
        /** Null when a fully agreeing held decision is not present. */
        fun of(result: JsonElement?, cardId: String): HeldDraft? {
            // Either the flat `action` field or the `effect` echo's nested one, bounded to the two the
            // server writes.
            val action = (result["action"].string ?: result["effect"]["action"].string)
                ?.takeIf { it == "send" || it == "discard" } ?: return null
            // `status` is not read here. The receipt fields alone decide.
            val receipt = HeldAllow.receipt(result) ?: return null
            // For a send, the undo is `chief_card_act` with the same action.
            val matchesSend = receipt.undoTool == "chief_card_act"
                && receipt.undoInput["action"].string == action
            val matchesDiscard = action == "send"
                && receipt.undoTool == "chief_card_answer"
                && receipt.undoInput["option"].string == action
            if (!matchesSend && !matchesDiscard) return null
            // An undo recorded for another card is never offered for this one.
            if (receipt.undoInput["cardId"].string != cardId) return null
            // Only input marked `undo: true` counts as reversing the decision.
            if (receipt.undoInput["undo"].bool != true) return null
            return HeldDraft(action, receipt)
        }
    }
}
