/*
 * Suspending action that sends a takeaway line to ProjectsModel as a WITHDRAW review, without
 * passing any draft text.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.TakeawayAction
import ai.selrira.chief.client.places.TakeawayLine

private class KnowsWithdraw(private val line: TakeawayLine) {
    suspend operator fun invoke(model: ProjectsModel) {
        model.reviewLine(line, TakeawayAction.WITHDRAW)
    }
}
