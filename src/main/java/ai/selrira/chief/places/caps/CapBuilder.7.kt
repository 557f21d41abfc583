package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi
import ai.selrira.chief.client.places.ProxyRow
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

// Renders the "Your programs" section: its header row with the action button, the failure notice,
// and the list of proxy cards or the loading and empty states.
@Composable
fun ProxiesSection(model: CapBuilderModel, api: BuilderApi) {
    val colors = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Eyebrow("Your programs")
            // The weighted spacer takes all leftover width, pushing the button to the row's end.
            Spacer(Modifier.weight(1f))
            // The button is disabled whenever model.working is non-null, so a new check cannot
            // start while other work is marked as running.
            ChiefButton(
                { proxiesAction(model, api) },
                ButtonKind.QUIET,
                true,
                enabled = model.working == null,
            ) {
                ChiefText("Check all", style = ChiefType.small, color = Chief.colors.textMuted)
            }
        }
        FailureFor(model, BuilderTool.PROXIES)
        // A failed read draws nothing here because FailureFor above already shows its notice; any
        // state other than Ready or Failed counts as still loading.
        when (val p = model.proxies) {
            is CapsPart.Ready ->
                if (p.ready.isEmpty()) {
                    ChiefText(
                        "No programs of yours yet. A draft you check here becomes one.",
                        style = ChiefType.small,
                        color = colors.textMuted,
                    )
                } else {
                    p.ready.forEach { ProxyCard(model, api, it) }
                }
            is CapsPart.Failed -> {}
            else -> CapsReading("Reading your programs…")
        }
    }
}

/** Reads the person's programs again. */
private fun proxiesAction(model: CapBuilderModel, api: BuilderApi) {
    model.scope.launch { model.loadProxiesSection(api) }
}
