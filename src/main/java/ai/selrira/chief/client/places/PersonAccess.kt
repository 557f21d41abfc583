/*
 * Parses a JSON object into two AccessSide values plus an optional sentence, returning null unless
 * the object and both sides parse; the constructor then checks that any sentence is non-empty.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

data class PersonAccess(val canAskYours: AccessSide, val letsYouAsk: AccessSide, val less: String?) {
    init {
        pre(less == null || less.isNotEmpty()) { "a sentence, when one is said" }
    }

    companion object {
        /** Null on a malformed side: the parser fails closed rather than
         *  render half an access story. */
        fun of(element: JsonElement?): PersonAccess? {
            element?.obj ?: return null
            val asks = AccessSide.of(element["canAskYours"]) ?: return null
            val gives = AccessSide.of(element["letsYouAsk"]) ?: return null
            // The sentence is cut to its first 300 characters; an empty text would not meet the
            // constructor's check.
            return PersonAccess(asks, gives, ChatJson.text(element["less"])?.take(300))
        }
    }
}
