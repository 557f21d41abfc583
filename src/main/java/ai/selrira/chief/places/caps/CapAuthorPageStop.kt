/*
 * Suspending action that calls model.stop with the CapsApi it holds.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

class CapAuthorPageStop(private val model: CapAuthorModel, private val api: CapsApi) {
    suspend operator fun invoke() {
        model.stop(api)
    }
}
