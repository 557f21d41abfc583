package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi
import ai.selrira.chief.client.places.BuilderJson
import ai.selrira.chief.client.places.RealRun
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope

@Composable
fun ProxySwitch(
    model: CapBuilderModel,
    api: BuilderApi,
    s: String,
    compact: Boolean = false,
) {
    // The program id must be non-empty. The label is passed as a function reference, not a built
    // string.
    pre(s.isNotEmpty(), ::proxySwitchLabel)
    val c = Chief.colors
    val on = model.proxyEnabled(s)
    // True only for the program whose switch is in flight. It changes the button label but not
    // whether the button is enabled.
    val pending = model.switching == s
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        if (!compact) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChiefText(
                    "Program ${model.proxyName(s) ?: s}",
                    ChiefType.uiStrong.at(14.5f),
                    c.text,
                    Modifier.weight(1f),
                    2,
                )
                // An unknown state shows no pill at all.
                when (on) {
                    true -> StatePill("On", PillTone.OK)
                    false -> StatePill("Off", PillTone.PLAIN)
                    null -> Unit
                }
            }
            ChiefText(
                "Switched off, it makes no new caps and its caps stop working until it is " +
                    "switched on again. Switching it on again is yours alone.",
                ChiefType.small,
                c.textSecondary,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.Top,
        ) {
            // Shown while the state is on or unknown (null), so a program whose state is not known
            // can still be stopped.
            if (on != false) {
                // Keyed on model, api and s so the click lambda is rebuilt only when one of them
                // changes. Both buttons stay disabled while model.working is non-null.
                ChiefButton(
                    onClick = remember(model, api, s) { { stopProxy(model, api, s) } },
                    kind = ButtonKind.DANGER,
                    true,
                    enabled = model.working == null,
                    content = proxySwitchStopContent(pending),
                )
            }
            // Shown while off or unknown, so when the state is null both buttons appear side by
            // side.
            if (on != true) {
                ChiefButton(
                    onClick = remember(model, api, s) { { startProxy(model, api, s) } },
                    kind = ButtonKind.SECONDARY,
                    true,
                    enabled = model.working == null,
                ) {
                    ButtonText(if (pending) "Switching…" else "Turn on")
                }
            }
        }
        // Scoped to the PROXY tool and this program, so other failures are not shown here.
        FailureFor(model, BuilderTool.PROXY, s)
    }
}

// ── Run program ──────────────────────────────────────────────────── §
@Composable
fun RealRunCard(
    run: RealRun,
) {
    val c = Chief.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .chiefCard(c)
            .padding(Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null status drops the suffix. A status of 404 gives "Real run: HTTP 404", and a
            // status of null gives just "Real run".
            ChiefText(
                "Real run${run.status?.let { ": HTTP ${it.toInt()}" } ?: ""}",
                ChiefType.uiStrong.at(14f),
                c.text,
                Modifier.weight(1f),
            )
            StatePill(
                if (run.ok) "Done" else "Failed",
                if (run.ok) PillTone.OK else PillTone.BAD,
            )
        }
        run.error?.let { CapsNote(NoteTone.DANGER, it) }
        run.calls.forEach { Mono(CapBuilderWords.call(it)) }
        run.result?.let { CodeBlock("Result", BuilderJson.pretty(it)) }
    }
}

/** What the switch's precondition names. */
private fun proxySwitchLabel(): String = "a program switch names its program"

/** Switches the program off. */
private fun stopProxy(model: CapBuilderModel, api: BuilderApi, proxyId: String) {
    model.scope.launch { model.turnProxyOff(api, proxyId) }
}

/** Switches the program on. */
private fun startProxy(model: CapBuilderModel, api: BuilderApi, proxyId: String) {
    model.scope.launch { model.turnProxyOn(api, proxyId) }
}

/** The stop button's words while the switch is, or is not, under way. */
private fun proxySwitchStopContent(pending: Boolean): @Composable RowScope.() -> Unit = { ProxySwitchLabel(pending) }
