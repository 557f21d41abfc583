/*
 * Holds fixed first-run wording as two read-only lists, which Kotlin builds once when the object
 * is first used. Nothing here computes or changes, so callers only read the lists in their given
 * order.
 */
package ai.selrira.chief.places.manage

/**
 * The words of the first-run page: example prompts, and the three steps that set a Chief up.
 */
object FirstRunWords {
    /** Example prompts offered on the first-run page. */
    val EXAMPLES: List<String> =
        listOf(
            "Read my Gmail and calendar",
            "Let people book 30 minutes with me",
            "Let my coding agents use GitHub",
            "Make a space with my co-founder",
        )

    /**
     * The steps appear in list order, and each badge spells out its own position, starting with
     * "Step 1". Reordering or inserting a step therefore means renumbering the badges by hand.
     * Each step's example string is written separately from EXAMPLES and is not checked against
     * it.
     */
    val STEP_LIST: List<SetUpStep> =
        listOf(
            SetUpStep(
                badge = "Step 1",
                label = "Connect an account",
                explanation =
                    "Give your Chief your mail, calendar, files or code, so it can work with them. " +
                        "You choose what it may do.",
                action = "Add a connection",
                example = "Connect my work Gmail",
            ),
            SetUpStep(
                badge = "Step 2",
                label = "Share one thing",
                explanation =
                    "Make a cap: a link that lets someone book time, read your free times " +
                        "or send you files, with limits you set.",
                action = "Add a cap",
                example = "Let people book 30 minutes with me next week",
            ),
            SetUpStep(
                badge = "Step 3",
                label = "Choose who can ask",
                explanation =
                    "In a shared space, decide what other people can ask your Chief to do for them.",
                action = "Open People",
                example = "Let my co-founder's Chief see when I'm free",
            ),
        )
}
