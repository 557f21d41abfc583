package ai.selrira.chief.places.filing

import ai.selrira.chief.client.places.BurstRow
import ai.selrira.chief.contract.pre

/** The copy of one label line's marker. */
class FilingLabel(
    /** The label's burst. */
    val burst: BurstRow,
    val words: String,
) {
    init {
        // An empty label is refused at construction.
        pre(words.isNotEmpty()) { "a label says where the stretch is filed" }
    }
}
