/*
 * Labels a join level and notes that it can be changed from any of its spaces.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre

object JoinWords {
    fun above(level: String): String {
        pre(level.isNotEmpty()) { "a level in words" }
        return "$level \u00b7 change it from any of its spaces"
    }
}
