/*
 * Suspending action that calls model.make with the CapsApi it holds.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

class CapAuthorPageMake(private val model: CapAuthorModel, private val api: CapsApi) {
    suspend operator fun invoke() {
        model.make(api)
    }
}
