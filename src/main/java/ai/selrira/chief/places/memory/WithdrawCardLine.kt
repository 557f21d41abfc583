package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.CardLine
import ai.selrira.chief.client.places.TakeawayAction

/** Takes a line off the card. */
internal suspend fun ProjectsModel.withdrawCardLine(line: CardLine) {
    // The returned result is ignored, so nothing here depends on the withdrawal being taken.
    reviewCardLine(line, TakeawayAction.WITHDRAW)
}
