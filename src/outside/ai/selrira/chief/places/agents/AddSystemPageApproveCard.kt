/*
 * Renders the device-approval step as a composable column body: a title, any warnings, the command
 * to run on the server, and two buttons. The caller owns every input, including the approval wait,
 * the connect callback and two shared states. The primary button calls connect, while the
 * secondary one clears both shared states, so this card keeps no state of its own.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.ServerAdd
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** OpenClaw device approval: shows the command to approve Chief on the server, then connects again. */
internal class AddSystemPageApproveCard(private val name: String, private val colors: Palette, private val model: AgentsModel, private val waits: ServerAdd.Approval, private val connect: () -> Unit, private val ready: Boolean, private val adding: Boolean, private val approvalState: MutableState<String?>, private val notYetState: MutableState<Boolean>) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        ChiefText("Approve Chief in $name", ChiefType.compact, colors.text)
        // Only a failing notice is shown; a null notice or one whose ok is true shows nothing
        // here.
        val note = model.notice?.takeIf { !it.ok }
        // While notYetState is true this warning appears above any notice, so both warnings can
        // show at once.
        if (notYetState.value) AgentsNote(AgentsNoteTone.WARN, PlaceIcon.of(ChiefIcon.ALERT), "OpenClaw hasn't approved Chief yet. Run the command below on the server, then try again.")
        if (note != null) AgentsNote(AgentsNoteTone.WARN, PlaceIcon.of(ChiefIcon.ALERT), note.words)
        // With no request id the text adds the find-then-approve step, which matches the list
        // command shown below it.
        ChiefText(
            "Chief reached the gateway. " + name + " asks you to approve each new device once. Run this " +
                (if (waits.request == null) "to find the request, then approve it, " else "") + "on the server:",
            ChiefType.small, colors.text,
        )
        // A known request id gives a direct command, for example request "abc" becomes "openclaw
        // devices approve abc"; without one the user lists devices first.
        CopyBlock(waits.request?.let { "openclaw devices approve $it" } ?: "openclaw devices list")
        ChiefText(
            "Chief asks only to read and write. You can remove its access in " + name +
                " at any time. What you typed stays in this screen, and isn't saved until Chief connects.", ChiefType.small, colors.textSecondary,
        )
        // Disabled until ready and while adding, so connect can't be started twice, and the label
        // switches to show progress.
        ChiefButton(connect, ButtonKind.PRIMARY, true, enabled = ready && !adding) { ButtonText(if (adding) "Connecting…" else "I approved it") }
        // The remembered lambda is rebuilt only when different state objects are passed, so the
        // same callback is kept across recompositions.
        val close = remember(approvalState, notYetState) {
            {
                approvalState.value = null
                notYetState.value = false
            }
        }
        // Not tied to ready, so the user can back out at any time except while a connect is
        // running.
        ChiefButton(close, ButtonKind.SECONDARY, true, enabled = !adding) { ButtonText("Not right now") }
    }
}
