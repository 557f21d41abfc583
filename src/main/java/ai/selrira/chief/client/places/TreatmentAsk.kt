/*
 * Holds one labelled ask, and pre checks that its id and label are non-empty.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

data class TreatmentAsk(
    val id: String,
    val label: String,
    val words: String,
) {
    init {
        pre(id.length > 0 && label.length > 0) {
            "a line saying something"
        }
    }
}
