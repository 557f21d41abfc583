/*
 * Suspending action that sends a takeaway line and its draft to ProjectsModel as a CORRECT review.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.TakeawayAction
import ai.selrira.chief.client.places.TakeawayLine

private class KnowsCorrect(
    private val line: TakeawayLine,
    private val draft: String,
    private val done: () -> Unit,
) {
    suspend operator fun invoke(model: ProjectsModel) {
        // done runs only when reviewLine returns true, and nothing else happens when it returns
        // false.
        if (model.reviewLine(line, TakeawayAction.CORRECT, draft)) done()
    }
}
