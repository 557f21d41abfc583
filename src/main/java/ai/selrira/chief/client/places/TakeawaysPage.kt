package ai.selrira.chief.client.places

/**
 * One page of takeaway lines, with the cursor for the next page and the review
 * state this page was read at.
 */
class TakeawaysPage(
    val lines: List<TakeawayLine>,
    val cursor: String?,
    val bounded: Boolean,
    val seen: ProjectSeen?,
)
