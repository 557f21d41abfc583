/*
 * Draws the allow sheet's three buttons. Two report the choice through decide, and the third only
 * sets the caller's limiting flag.
 */
package ai.selrira.chief.places.agents

import androidx.compose.runtime.Composable

/**
 * The allow sheet's buttons: allow, decline, or set a limit first.
 */
class AllowAgentSheetButtons(
    private val decide: (Boolean) -> Unit,
    private val registration: String?,
    private val typed: String,
    private val deciding: Boolean,
    private val limiting: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Allow needs a registration, typed text of 1 to 40 characters and no decision in
        // progress; for example, 41 characters or an empty field disables it.
        ai.selrira.chief.theme.ChiefButton(
            onClick = { decide(true) },
            kind = ai.selrira.chief.theme.ButtonKind.PRIMARY,
            true,
            enabled = registration != null && typed.length in 1..40 && !deciding,
        ) { ai.selrira.chief.theme.ButtonText("Allow on this namespace") }
        // Decline skips the length check, so it works with empty text, but it still needs a
        // registration and no decision in progress.
        ai.selrira.chief.theme.ChiefButton(
            onClick = { decide(false) },
            kind = ai.selrira.chief.theme.ButtonKind.SECONDARY,
            true,
            enabled = registration != null && !deciding,
        ) { ai.selrira.chief.theme.ButtonText("Decline") }
        // Sets only the limiting flag and never calls decide.
        ai.selrira.chief.theme.ChiefButton(
            onClick = { limiting.value = true },
            kind = ai.selrira.chief.theme.ButtonKind.QUIET,
            true,
        ) { ai.selrira.chief.theme.ButtonText("Place a limit first") }
    }
}
