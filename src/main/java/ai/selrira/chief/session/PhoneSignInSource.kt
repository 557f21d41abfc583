package ai.selrira.chief.session

/** How a sign-in code from a computer reached the phone. */
enum class PhoneSignInSource {
    /** An opened or pasted link; the owner is asked before it is used. */
    LINK,

    /** The code scanner read it off the computer's screen. */
    SCANNER,
}
