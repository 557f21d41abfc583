/*
 * Holds one treatment choice; its id must be in PersonTreatment.CHOICES and its name non-empty.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

data class TreatmentChoice(
    val id: String,
    val name: String,
    val words: String,
) {
    init {
        pre(PersonTreatment.CHOICES.contains(id) &&
            name.length > 0) {
            "a known choice, named"
        }
    }
}
