package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import kotlinx.coroutines.launch

@Composable
internal fun FailureFor(model: CapBuilderModel, tool: BuilderTool, proxyId: String? = null) {
    // Shows nothing unless the failure belongs to this tool; when proxyId is given it must match
    // too, and a null proxyId accepts a failure for any proxy.
    val failure = model.failure?.takeIf { it.tool == tool && (proxyId == null || it.proxyId == proxyId) } ?: return
    // Only web links are offered as a button.
    val openUrl = failure.openUrl?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
    val uriHandler = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        CapsNote(NoteTone.DANGER, failure.message)
        if (openUrl != null) {
            ChiefButton({ uriHandler.openUri(openUrl) }, ButtonKind.SECONDARY, true) {
                ChiefText("Open the provider's key page")
            }
        }
    }
}

/** Advanced: the compiled program and the tools for checking a version of it. */
@Composable
fun CapAdvancedSection(builder: CapBuilderModel, api: BuilderApi, capId: String, write: () -> Unit) {
    pre(capId.isNotEmpty()) { "A cap needs an id to be read." }
    val colors = Chief.colors
    // Keyed on capId, so switching caps closes the section again.
    var expanded by rememberSaveable(capId) { mutableStateOf(false) }
    // builder.programOf holds this key once this cap's program is loaded, so another cap's program
    // is never shown here.
    val opened = "cap:$capId"
    val idle = builder.working == null

    LaunchedEffect(expanded, capId, idle) {
        // Loads run only while the builder is idle. Proxies wait until this cap's program is
        // loaded, because the else branch runs only then.
        if (expanded && idle && builder.programOf != opened) {
            builder.scope.launch { loadProgram(builder, api, capId) }
        } else if (expanded && idle && builder.proxies is CapsPart.Idle) {
            // Proxies are read when the section is open and they have not been read yet.
            builder.scope.launch { loadProxies(builder, api) }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        Disclosure("Advanced", expanded) { expanded = !expanded }
        if (expanded) {
            ChiefText(
                "The program behind this cap, as Chief runs it, and the tools to check a version of it.",
                ChiefType.small,
                colors.textSecondary,
            )
            // Until the loaded program is this cap's, a reading note stands in.
            if (builder.programOf == opened) {
                ProgramBody(builder, api, true, write)
            } else {
                CapsReading("Reading its program…")
            }
        }
    }
}

/** Reads the cap's program into the builder. */
private suspend fun loadProgram(builder: CapBuilderModel, api: BuilderApi, capId: String) {
    builder.openSelectedCap(api, capId)
}

/** Reads the person's programs into the builder. */
private suspend fun loadProxies(builder: CapBuilderModel, api: BuilderApi) {
    builder.loadAdvancedProxies(api)
}
