/*
 * Turns one ReviewSheet value into a ReviewRow that shows the matching field of the setup card.
 * Tapping a row stores that same value in the shared sheet state, so whoever reads that state can
 * open the matching sheet.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSetupReview
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** One row of the review of an agent's setup; tapping it opens that row's sheet. */
@Composable
private fun ReviewRowContent(
    row: ReviewSheet,
    card: AgentSetupReview.Card,
    editable: Boolean,
    sheet: MutableState<ReviewSheet?>,
    canEditWhere: Boolean,
    setupBusy: Boolean,
) {
    when (row) {
        ReviewSheet.JOB -> ReviewRow("Job", card.job, editable = editable) {
            sheet.value = row
        }
        ReviewSheet.WHEN -> ReviewRow("When it runs", card.whenRuns, editable = editable) {
            sheet.value = row
        }
        // Only the authority row carries a note, built from the card's asks.
        ReviewSheet.AUTHORITY -> ReviewRow(
            "Standing authority",
            card.authority,
            note = NewAgentWords.asks(card.asks),
            editable = editable,
        ) { sheet.value = row }
        // This row ignores editable: it is editable only when canEditWhere is true and no setup
        // work is in progress.
        ReviewSheet.WHERE -> ReviewRow("Where it runs", card.where, editable = canEditWhere && !setupBusy) {
            sheet.value = row
        }
    }
}
