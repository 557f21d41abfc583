package ai.selrira.chief.session

import ai.selrira.chief.shell.ShellAccount
import kotlinx.coroutines.CoroutineScope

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

    /** Where the screens' work runs; it ends with them. */
    val scope: CoroutineScope

    /** The signed-in account as the shell's menu shows it, or null while there is none. */
    val shellAccount: ShellAccount?

    /** Forgets everything the screens held of the account that has gone. */
    fun resetAccount()

    /** Shows one space's discussion. */
    fun openSpaceChat(spaceId: String)
}
