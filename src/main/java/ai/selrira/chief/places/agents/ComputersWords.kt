package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre

/** Words the Computers tab shows. */
internal object ComputersWords {
    /** The line naming a system found here. */
    fun foundHere(systemName: String): String {
        // Callers must pass a name; an empty one fails this check before the line is built.
        pre(systemName.isNotEmpty()) { "a system by its name" }
        return "$systemName found here"
    }
}
