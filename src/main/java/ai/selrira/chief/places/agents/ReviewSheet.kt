package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSetupReview

/** The rows of a new agent's review, each opening its own sheet. */
enum class ReviewSheet(val label: String) {
    JOB("Job"),
    WHEN("When it runs"),
    AUTHORITY("Standing authority"),
    WHERE("Where it runs"),
    ;

    /** What the card says for this row. */
    fun value(card: AgentSetupReview.Card): String = when (this) {
        JOB -> card.job
        WHEN -> card.whenRuns
        AUTHORITY -> card.authority
        WHERE -> card.where
    }
}
