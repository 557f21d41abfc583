package ai.selrira.chief.places.spaces

/** Outcome words and whether the move was allowed. */
public class SpaceOutcome(
    public val words: String,
    public val allowed: Boolean,
)
