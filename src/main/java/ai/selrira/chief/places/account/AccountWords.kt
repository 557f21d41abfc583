package ai.selrira.chief.places.account

/**
 * Each function returns one of two fixed strings, chosen only by its flag.
 */
object AccountWords {
    /** What the May add you setting means, for its on and off states. */
    fun mayAdd(enabled: Boolean): String =
        if (enabled)
            "On: someone you know on Chief can put you in a space, and you are told; you can leave it any time."
        else
            "Off: their invitations wait for you to join."

    /** The words shown with the show-code switch. */
    fun showCode(enabled: Boolean): String =
        if (enabled) "On · connector programs and the code of caps show"
        else "Off · Chief says what things do in words"
}
