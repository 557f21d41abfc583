package ai.selrira.chief.client.places

/** Every original the search read, one hit per original, in order. */
class OriginalsPage(
    /** Every original the search read, in order. */
    val hits: List<OriginalHit>,
) {
    /** Every passage of every original, in order. */
    val passages: List<Passage>
        get() = hits.flatMap { it.passages }
}
