package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi
import ai.selrira.chief.client.places.DraftOutcome
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

/**
 * Editing the manifest clears the last check result, so the card below never describes text that
 * has since changed.
 */
private fun onManifestChange(model: CapBuilderModel, value: String) {
    model.manifest = value
    model.draft = null
}

/**
 * Same rule as the manifest: any edit to the program drops the stale check result.
 */
private fun onSourceChange(model: CapBuilderModel, value: String) {
    model.source = value
    model.draft = null
}

/**
 * The builder page: a manifest and a program, checked with the same checks and
 * dry runs an agent's draft gets and kept as a version. Nothing runs against a
 * real account until a version is approved.
 */
@Composable
fun CapBuilderPage(api: BuilderApi, builder: CapBuilderModel, back: () -> Unit) {
    val colors = Chief.colors
    val scope = builder.scope
    // Load the proxies once, unless they are already loaded or a tool is running.
    LaunchedEffect(api) {
        if (builder.proxies !is CapsPart.Ready && builder.working == null) {
            // This is launched in the model's scope, not the effect's, so it is not cancelled when
            // this effect is.
            builder.scope.launch { checkDraft(builder, api) }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s6)) {
        ChiefButton(
            back, ButtonKind.QUIET, true, enabled = builder.working == null,
            modifier = Modifier.semantics { contentDescription = "Back" },
        ) {
            ButtonText("← Back")
        }
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            ChiefText(
                "Write a program", ChiefType.heading.at(20f), color = colors.text,
                modifier = Modifier.semantics { heading() },
            )
            ChiefText(
                "A manifest (JSON) and a program in Chief Script. Checking it runs the same checks and dry runs an " +
                    "agent's draft gets, and keeps it as a version. Nothing runs against a real account until you " +
                    "approve a version.",
                ChiefType.small, color = colors.textSecondary,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
            // Both fields lock while any tool is working, so the text cannot change under a
            // running check.
            CodeField("Manifest", builder.manifest, { onManifestChange(builder, it) },
                enabled = builder.working == null, height = 220)
            CodeField("Program", builder.source, { onSourceChange(builder, it) },
                enabled = builder.working == null, height = 180)
            FailureFor(builder, BuilderTool.DRAFT)
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically) {
                // Every action is disabled while a tool runs, so only one builder tool runs at a
                // time.
                ChiefButton({ startDraft(scope, builder, api) }, ButtonKind.PRIMARY, true,
                    enabled = builder.working == null) {
                    // Only a running draft check changes this label; other tools just disable the
                    // button.
                    ButtonText(if (builder.working == BuilderTool.DRAFT) "Checking…" else "Check and save draft")
                }
                ChiefButton({ onSecondary(builder) }, ButtonKind.QUIET, true, enabled = builder.working == null) {
                    ButtonText("Recognize instead")
                }
            }
            ChiefText(
                "Grant connections in the manifest's permissions, such as " +
                    "\"work\": { \"key\": \"work\", \"allow\": [\"gmail.send\"] }, then call " +
                    "await work.gmail.send({…}). input holds the caller's input; return what " +
                    "returns describes; fail(\"why\") refuses bad input.",
                ChiefType.small, color = colors.textMuted,
            )
        }
        builder.draft?.let { DraftResult(it) }
        // Version tools appear only when the current subject is a draft, and the proxy switch only
        // when that draft has a proxy id.
        builder.subject?.takeIf { it.of == "draft" }?.let { subject ->
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4)) {
                Eyebrow("This version")
                subject.proxyId?.let {
                    ProxySwitch(builder, api, it)
                }
                VersionTools(builder, api)
            }
        }
        ProxiesSection(builder, api)
    }
}

/** Reads the person's programs once the builder opens. */
private suspend fun checkDraft(builder: CapBuilderModel, api: BuilderApi) {
    builder.loadCapBuilderProxies(api)
}

/** Checks the manifest and program and keeps them as a draft version. */
private fun startDraft(scope: CoroutineScope, builder: CapBuilderModel, api: BuilderApi) {
    scope.launch { builder.submitCapBuilder(api) }
}

/** Starts over from the example manifest and program. */
private fun onSecondary(builder: CapBuilderModel) {
    builder.startOver("work")
}
