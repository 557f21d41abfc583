/*
 * Suspending action that passes its held words and CapsApi to model.answer.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

class CapAuthorPageAnswer(private val model: CapAuthorModel, private val api: CapsApi, private val words: String) {
    suspend operator fun invoke() {
        model.answer(api, words)
    }
}
