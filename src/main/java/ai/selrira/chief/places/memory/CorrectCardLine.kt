package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.CardLine
import ai.selrira.chief.client.places.TakeawayAction

/** Replaces a card line with the draft, calling [done] once the correction has been taken. */
internal suspend fun ProjectsModel.correctCardLine(
    line: CardLine,
    draft: String,
    done: () -> Unit,
) {
    // If the correction is not taken, done is skipped and the caller's state stays as it was.
    if (reviewCardLine(line, TakeawayAction.CORRECT, draft)) done()
}
