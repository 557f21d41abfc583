/*
 * A block that launch can run, passing one person and the review NOT_CLOSE to the model; the close
 * and remove blocks differ only in that value.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryPerson
import ai.selrira.chief.client.places.PersonReview

import kotlinx.coroutines.CoroutineScope

private class MarkNotCloseCoroutine(
    private val model: MemoryModel,
    private val person: MemoryPerson,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.review(person, PersonReview.NOT_CLOSE)
    }
}
