package ai.selrira.chief.client.places

/**
 * One section of an agent setup as a card presents it: which [part], its [title], whether it
 * `changed`, was `kept` or stays `default`, the words [before] and [after], and whether it bears
 * on the decision.
 */
data class PresentedSection(
    val part: String,
    val title: String,
    val state: String,
    val before: String?,
    val after: String,
    val decisionBearing: Boolean,
)
