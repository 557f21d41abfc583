package ai.selrira.chief.session

/**
 * The screens a signed-in session builds from its own state.
 */
interface AccountScreens {
    /**
     * Called when whichever account screen the owner is showing is entered.
     */
    fun entered(signedIn: Boolean)

    /**
     * Called when that screen is left.
     */
    fun leave()
}
