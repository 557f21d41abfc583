/*
 * Builds the user-facing sentences about the org a space is entered through, and about the org
 * you're present as.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre

object SpaceAsWords {
    fun lead(space: String, count: Int): String {
        // An empty space or a negative count fails the precondition; a count of 0 passes and just
        // leaves out the sentence about caps.
        pre(space.length > 0 && count >= 0) { "a space and a count" }
        return "The org you're in " + space +
            " through decides whose keys and caps you can bring there, and which org's rules apply to your agents in it." +
            (if (count > 0) " Changing it takes the " + SpaceWords.counted(count, "cap", "caps") + " you brought out of the space." else "")
    }

    fun current(org: String): String {
        pre(org.length > 0) { "an org's words" }
        return "You're here as " + org
    }
}
