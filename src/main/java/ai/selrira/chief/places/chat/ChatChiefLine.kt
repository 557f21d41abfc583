package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadWorking

/**
 * What the Chief line says: a wait's own words when one stands, a note about a
 * signed-out or absent machine, or the plain-language phase label. Null when the
 * phase has no words.
 */
class ChatChiefLine(val words: String, val machineIsTheCause: Boolean) {
    companion object {
        fun of(working: ThreadWorking): ChatChiefLine? {
            // A standing wait comes before sign-out and phase, and never blames the machine.
            working.wait?.let { return ChatChiefLine(it.words, machineIsTheCause = false) }
            val machine = working.deviceLabel ?: "your machine"
            // The signed-out text is returned before the answerAs renaming, so it always says
            // "Your Chief".
            if (working.signedOut) {
                return ChatChiefLine(
                    "Your Chief's account is signed out on $machine. Sign in there so it can read this.",
                    machineIsTheCause = true,
                )
            }
            val base = when {
                working.phase == "waiting_for_device" -> "Your Chief will read this when $machine is back."
                else -> ChatItems.WORKING_WORDS[working.phase] ?: return null
            }
            // Use the name the answer is given as in place of "Your Chief".
            val words = working.answerAs
                ?.let { base.replace("Your Chief", it) } ?: base
            return ChatChiefLine(words, machineIsTheCause = working.phase == "waiting_for_device")
        }
    }
}
