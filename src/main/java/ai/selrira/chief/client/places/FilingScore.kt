/*
 * Holds one model's filing counts and refuses construction on a bad model name or a negative
 * count.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** One model's filing counts, by the model's name. */
class FilingScore(
    val model: String,
    private val corrections: Int,
    val compared: Int,
    private val agreed: Int,
    val wrongFilings: Int,
    val misses: Int,
) {
    init {
        // The name must be non-blank and at most 80 characters, so an 81-character name fails.
        pre(model.isNotBlank() && model.length <= 80) { "a model by its name" }
        pre(listOf(corrections, compared, agreed, wrongFilings, misses).all { it >= 0 }) { "counts" }
    }
}
