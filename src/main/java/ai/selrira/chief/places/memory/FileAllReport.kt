package ai.selrira.chief.places.memory

import ai.selrira.chief.contract.pre

/**
 * What a whole run came to: how much of the set landed in [project], how much of
 * it was already there, what was not filed, and how much was never tried. The four
 * add to [total].
 */
class FileAllReport(
    val project: String,
    val filed: Int,
    val same: Int,
    val total: Int,
    val notFiled: List<Pair<String, String>>,
    /** Rows that were never tried. */
    val untried: Int,
) {
    /**
     * For example, a total of 10 may be 6 filed, 2 already there, 1 failure and 1 untried. A
     * report that accounts for only 9 is refused.
     */
    init {
        pre(
            project.isNotEmpty() && total >= 1 &&
                filed >= 0 && same >= 0 && untried >= 0,
        ) { "a project, and counts" }
        // Every row is counted exactly once.
        pre(filed + same + notFiled.size + untried == total) {
            "every row said once"
        }
    }

    /** Nothing left unfiled and nothing left untried. */
    val whole: Boolean get() = notFiled.isEmpty() && untried == 0
}
