/*
 * A block that launch can run, passing one person and the review REMOVE to the model's review
 * call.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryPerson
import ai.selrira.chief.client.places.PersonReview

import kotlinx.coroutines.CoroutineScope

private class MarkRemoveCoroutine(
    private val model: MemoryModel,
    private val person: MemoryPerson,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.review(person, PersonReview.REMOVE)
    }
}
