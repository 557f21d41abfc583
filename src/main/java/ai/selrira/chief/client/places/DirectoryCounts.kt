package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/** What you have not read, and what is waiting on you. */
data class DirectoryCounts(val unread: Int, val needsInput: Int) {
    init {
        // Neither count may be negative; pre rejects the value otherwise.
        pre(unread >= 0 && needsInput >= 0) { "counts are not negative" }
    }

    companion object {
        fun of(element: JsonElement?) =
            DirectoryCounts(ChatJson.count(element["unread"]), ChatJson.count(element["needsInput"]))
    }
}
