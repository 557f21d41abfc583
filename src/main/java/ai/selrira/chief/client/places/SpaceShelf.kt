package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * A Space's shelf, as the server files it: whether it is on, and the
 * organization it names.
 */
data class SpaceShelf(val on: Boolean, val org: String) {
    init {
        pre(org.isNotEmpty()) { "a shelf names its organization" }
    }

    /**
     * A payload without a boolean `on`, or with a missing or empty `org`, gives null instead of
     * tripping the init precondition.
     */
    companion object {
        /**
         * From the server's answer: a payload without its organization's
         * name is no shelf.
         */
        fun of(element: JsonElement?): SpaceShelf? = element["on"].bool?.let { on ->
            ChatJson.text(element["org"])?.takeIf { it.isNotEmpty() }?.let { org -> SpaceShelf(on, org) }
        }
    }
}
