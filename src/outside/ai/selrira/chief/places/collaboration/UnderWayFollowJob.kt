/*
 * Suspend function object for launching in a coroutine scope; when run, it asks the follow's model
 * to start following the space, using the API and account key.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.ChiefApi

import kotlinx.coroutines.CoroutineScope

/** Starts following the given space through the follow's model. */
internal class UnderWayFollowJob(private val follow: UnderWayFollow, private val api: ChiefApi, private val accountKey: String, private val space: String?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The space is passed through as is, so a null space reaches the model's follow unchanged.
        follow.model.follow(api, accountKey, space)
    }
}
