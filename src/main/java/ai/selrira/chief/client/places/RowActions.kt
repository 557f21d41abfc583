/*
 * Turns a row's JSON actions into two yes-or-no flags and one removal kind, where anything
 * unrecognized means not allowed.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * What a row allows: renaming it, pausing it, and which kind of removal.
 */
class RowActions(
    val rename: Boolean,
    val pause: Boolean,
    val remove: RowRemove,
) {
    companion object {
        /**
         * A flag counts only when it reads as true, so a missing or other value disallows it; an
         * absent or unknown remove word gives NONE.
         */
        fun of(element: JsonElement?): RowActions = RowActions(
            rename = element["rename"].bool == true,
            pause = element["pause"].bool == true,
            remove = when (element["remove"].string) {
                "revoke" -> RowRemove.REVOKE
                "clear" -> RowRemove.CLEAR
                "sign_out" -> RowRemove.SIGN_OUT
                else -> RowRemove.NONE
            },
        )
    }
}
