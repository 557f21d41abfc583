/*
 * Renders the gateway connection form as a composable column body, with one layout for both
 * OpenClaw and Hermes, switched by openClaw for titles, key names and help text. Each field reads
 * and writes a MutableState owned by the caller, so typed values live outside this card and
 * outlast its recomposition. A failing model notice shows above the fields, and the Connect button
 * calls the supplied connect callback, gated by the ready and adding flags the caller passes in.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefSecretField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Connect fields for a gateway: address, the API key (Hermes) or gateway token (OpenClaw), and the profile or agent. */
internal class AddSystemPageConfigCard(
    private val openClaw: Boolean,
    private val colors: Palette,
    private val model: AgentsModel,
    private val urlState: MutableState<String>,
    private val keyLabel: String,
    private val apiKeyState: MutableState<String>,
    private val profileState: MutableState<String>,
    private val firstAgent: String,
    private val connect: () -> Unit,
    private val ready: Boolean,
    private val adding: Boolean,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        ChiefText(if (openClaw) "Your OpenClaw server" else "Your Hermes gateway", ChiefType.compact, colors.text)
        // Only a notice with ok false is shown; a null or successful notice shows nothing.
        val note = model.notice?.takeIf { !it.ok }
        if (note != null) AgentsNote(AgentsNoteTone.WARN, PlaceIcon.of(ChiefIcon.ALERT), note.words)

        ChiefText("Gateway address", ChiefType.compact, colors.text)
        // Each edit writes straight back to urlState; nothing here checks the https rule stated
        // below the field.
        ChiefField(urlState.value, { urlState.value = it }, "https://agents.example.com", Modifier.fillMaxWidth(), keyboardOptions = plainField)
        ChiefText("It must be a public https:// address.", ChiefType.small, colors.textSecondary)
        // Pushes the Where route for the SERVER place onto the model instead of changing the form.
        AgentsLink("No public address?") { model.push(AgentsRoute.Where(AgentPlace.SERVER)) }

        ChiefText(keyLabel, ChiefType.compact, colors.text)
        // The config key name for the chosen system is passed alongside keyLabel, which the caller
        // supplies and which also titles this field.
        ChiefSecretField(
            apiKeyState.value, { apiKeyState.value = it }, (if (openClaw) "gateway.auth.token" else "API_SERVER_KEY"), keyLabel,
            Modifier.fillMaxWidth(),
        )
        ChiefText(
            "The gateway's " + (if (openClaw) "gateway.auth.token" else "API_SERVER_KEY") + ". Chief keeps it sealed and never shows it again.",
            ChiefType.small, colors.textSecondary,
        )

        ChiefText(if (openClaw) "Agent" else "Profile", ChiefType.compact, colors.text)
        // firstAgent sits in the same argument position as the example address on the gateway
        // field.
        ChiefField(profileState.value, { profileState.value = it }, firstAgent, Modifier.fillMaxWidth(), keyboardOptions = plainField)
        ChiefText(
            if (openClaw) "The first time, OpenClaw asks you to approve Chief as a device. Chief shows you the command to run there."
            else "Each profile has its own key. Add another profile the same way.",
            ChiefType.small, colors.textSecondary,
        )
        // Enabled only when ready and not adding, the same gate the approval card uses for its
        // primary button.
        ChiefButton(connect, ButtonKind.PRIMARY, true, enabled = ready && !adding) { ButtonText(if (adding) "Connecting…" else "Connect") }
    }
}
