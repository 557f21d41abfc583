/*
 * Suspending action that runs model.create with the CapsApi it holds.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

class CapAuthorEndCreate(private val model: CapAuthorModel, private val api: CapsApi) {
    suspend operator fun invoke() {
        model.create(api)
    }
}
