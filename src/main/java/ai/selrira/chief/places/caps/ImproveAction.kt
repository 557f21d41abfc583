/*
 * Suspend callback that tightens an answer's question and text through CapCheckWords, then hands
 * the result to the model's improve for the item.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CheckAsked

internal class ImproveAction(
    private val model: CapsModel,
    private val item: CapItem,
    private val answer: CheckAsked.Answer,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.improve(item, CapCheckWords.tighten(answer.question, answer.text))
    }
}
