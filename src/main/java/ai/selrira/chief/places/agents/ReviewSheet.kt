package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.theme.ChiefIcon

/** The rows of a new agent's review, each opening its own sheet. */
enum class ReviewSheet(val label: String, val icon: ChiefIcon) {
    JOB("Job", ChiefIcon.WORK),
    WHEN("When it runs", ChiefIcon.CLOCK),
    AUTHORITY("Standing authority", ChiefIcon.SHIELD),
    WHERE("Where it runs", ChiefIcon.LAPTOP),
    ;

    /** What the card says for this row. */
    fun value(card: AgentSetupReview.Card): String = when (this) {
        JOB -> card.job
        WHEN -> card.whenRuns
        AUTHORITY -> card.authority
        WHERE -> card.where
    }
}
