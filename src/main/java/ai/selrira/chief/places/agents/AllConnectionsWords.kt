/*
 * Holds the panel's fixed wording: three bullet lines and a title built from the grantee's name.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre

/** The "give all connections" panel's exact copy. */
object AllConnectionsWords {
    val LINES: List<String> = listOf(
        "Every connection you have now, and any you add later",
        "It can use each of them, and make caps of them within its grant",
        "Until you hold it to fewer",
    )
    /**
     * For example, title("X") gives "Give X all your connections?", while an empty name fails the
     * precondition.
     */
    fun title(name: String): String { pre(name.isNotEmpty()) { "whose grant" }; return "Give $name all your connections?" }
}
