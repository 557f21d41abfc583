package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre

/**
 * The rules the composer menus follow, as pure functions of plain
 * inputs, so each can be tested without a device, an IME or Compose.
 */
internal object ComposerMenuPolicy {

    /**
     * Whether this menu should raise "show the window when focus
     * lands".
     *
     * Only the TO menu carries a text field, so only it may want
     * focus, and only then does it need the window raised.
     */
    fun menuNeedsWindowFocus(menu: ComposerMenu, wantsFocus: Boolean): Boolean {
        // Asking for focus on any menu but TO breaks the rule; only TO has a field to focus.
        pre(!wantsFocus || menu == ComposerMenu.TO) {
            "only the recipient menu carries a search field"
        }
        // The menu test keeps the result false for other menus even when wantsFocus is set.
        return menu == ComposerMenu.TO && wantsFocus
    }

    /**
     * Whether a menu may open now.
     *
     * A menu that is already open does not open again, and a menu
     * that was the last to close waits 200 ms before it may open again.
     *
     * @param elapsedMs time elapsed, in ms; not negative.
     */
    fun shouldOpen(
        menu: ComposerMenu,
        current: ComposerMenu?,
        lastClosed: ComposerMenu?,
        elapsedMs: Long,
    ): Boolean {
        pre(elapsedMs >= 0) { "elapsed time is not negative" }
        // An open menu is never reopened on top of itself.
        if (current == menu) return false
        // Only the menu closed last is held back, and only for under 200 ms; e.g. TO closed 150 ms
        // ago may not reopen, while any other menu may open at once.
        if (lastClosed == menu && elapsedMs < 200) return false
        return true
    }

    /**
     * Whether a keyboard going away should fold the composer back to
     * its line.
     *
     * @param imeVisible the keyboard's state now.
     * @param imeWasVisible its state on the previous observation.
     * @param inputFocused whether the field holds focus.
     * @param menuOpen whether a composer menu is up.
     * @param dialogShown whether a dialog is up.
     */
    fun shouldFoldOnImeHide(
        imeVisible: Boolean,
        imeWasVisible: Boolean,
        inputFocused: Boolean,
        menuOpen: Boolean,
        dialogShown: Boolean,
    ): Boolean =
        // The keyboard just went from shown to hidden.
        !imeVisible && imeWasVisible &&
            // The field still holds focus.
            inputFocused &&
            // No composer menu is up.
            !menuOpen &&
            // No dialog is up.
            !dialogShown
}
