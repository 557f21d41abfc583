/*
 * Pairs a space id of 1–200 characters with an ask id of 1–40 characters, checked at every
 * construction, copy() included.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre

data class SpaceAskRef(val space: String, val request: String) {
    init {
        pre(space.length > 0 && space.length <= 200 && request.length > 0 && request.length <= 40) {
            "a space and an ask, by id"
        }
    }
}
