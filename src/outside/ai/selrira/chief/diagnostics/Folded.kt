package ai.selrira.chief.diagnostics

/**
 * What should happen to the writing one caller has just written: kept as one write on disk, or only counted.
 */
internal sealed interface Folded {
    /** The writing repeats an earlier one. */
    data object Repeat : Folded

    /** The writing is kept, speaking for [repeats] repeats counted behind it. */
    class Write(val repeats: Long) : Folded

    /** The writing is dropped; [lost] counts the writings lost. */
    class Dropped(val lost: Long) : Folded
}
