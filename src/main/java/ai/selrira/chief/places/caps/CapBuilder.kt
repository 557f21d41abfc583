/*
 * Draws the cap builder screens: a manifest and program editor that checks and saves a draft
 * version, the "Advanced" view of a cap's compiled program, the list of the person's programs with
 * their versions and on/off switches, and the per-version panels for dry runs, real runs and
 * behavior checks. All state lives in one CapBuilderModel. These composables read its fields, and
 * their click handlers launch its suspend methods on builder.scope. While `working` is non-null,
 * nearly every button and field is disabled, and a button's label changes only when the running
 * tool is its own. A single `failure` value is routed by tool, and for switches by program id,
 * through FailureFor, so each error appears beside the control that caused it.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import ai.selrira.chief.client.places.BuilderApi
import ai.selrira.chief.guard.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import kotlinx.coroutines.launch
import ai.selrira.chief.client.places.DraftOutcome
import ai.selrira.chief.theme.Eyebrow
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.Tokens.Size
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.input.KeyboardCapitalization
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Spacer
import ai.selrira.chief.client.places.BuilderJson
import ai.selrira.chief.client.places.CapProgram
import ai.selrira.chief.client.places.DryRunCase
import ai.selrira.chief.client.places.ProxyRow
import ai.selrira.chief.client.places.RealRun
import androidx.compose.foundation.layout.RowScope
import ai.selrira.chief.client.places.BehaviorTrace
import ai.selrira.chief.client.places.Verification
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.ui.semantics.selected
import ai.selrira.chief.guard.Dialog
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.window.DialogProperties

/**
 * A labelled, collapsible block of monospaced text with a copy button.
 */
@Composable
fun CodeBlock(
    label: String,
    text: String,
    initiallyExpanded: Boolean = true,
) {
    // A code block without a label is an unnamed field.
    pre(label.isNotEmpty()) { "CodeBlock needs a label" }

    val c = Chief.colors
    val clipboard = LocalClipboardManager.current
    // Keyed on the label and the expansion default.
    val expanded = remember(label, initiallyExpanded) { mutableStateOf(initiallyExpanded) }
    // Keyed on the text, so after a click the button reads "Copied" until the block is given
    // different text, which resets it to "Copy".
    val copied = remember(text) { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        modifier = Modifier,
    ) {
        // ─── Header: expand toggle + copy ───
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // The left part of the header is the toggle. It takes all the width the copy button
            // leaves and is at least the touch-target height. It also reports Expanded or
            // Collapsed, so the state is exposed to accessibility services as well as shown by the
            // chevron.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                modifier =
                    Modifier
                        .weight(1f)
                        .heightIn(min = Tokens.Size.target)
                        .clickable(role = Role.Button) { expanded.value = !expanded.value }
                        .semantics { stateDescription = if (expanded.value) "Expanded" else "Collapsed" },
            ) {
                // The chevron turns 90 degrees while the body is shown and sits unrotated while it
                // is hidden.
                ChiefIconView(
                    icon = ChiefIcon.CHEVRON,
                    tint = c.textMuted,
                    size = 12.dp,
                    modifier = if (expanded.value) Modifier.rotate(90f) else Modifier,
                )
                // The label wraps to at most two lines, so a long name cannot push the copy button
                // off the row.
                ChiefText(
                    text = label,
                    style = ChiefType.small.at(size = 13f),
                    color = c.textSecondary,
                    maxLines = 2,
                )
            }
            // Copies the whole text, not the visible or selected part, and it works even while the
            // body is collapsed.
            ChiefButton(
                onClick = {
                    clipboard.setText(AnnotatedString(text))
                    copied.value = true
                },
                kind = ButtonKind.QUIET,
                true,
                modifier = Modifier.semantics { contentDescription = "Copy $label" },
            ) {
                // The icon takes its tint from LocalContentColor, so it matches whatever color the
                // button gives its text.
                ChiefIconView(icon = ChiefIcon.COPY, tint = LocalContentColor.current, size = Tokens.Size.iconSmall)
                ButtonText(if (copied.value) "Copied" else "Copy")
            }
        }

        // ─── Body: the monospaced block, selectable for manual copy ───
        if (expanded.value) {
            // One shape value is used for both background and border so their corners match.
            val blockShape = RoundedCornerShape(Tokens.Radius.md)
            // The box is capped at 360 dp tall, and longer or wider text scrolls inside it in both
            // directions instead of stretching the page. The padding comes after both scroll
            // modifiers, so it sits inside the scrolled content and moves with the text.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp)
                        .background(c.subtle, blockShape)
                        .border(Tokens.Border.hairline, c.line, blockShape)
                        .verticalScroll(rememberScrollState())
                        .horizontalScroll(rememberScrollState())
                        .padding(Tokens.Space.s3),
            ) {
                // SelectionContainer lets the user select and copy part of the text, while the
                // copy button copies all of it.
                SelectionContainer {
                    // The text is not wrapped in any line limit, so long lines rely on the
                    // horizontal scroll above.
                    ChiefText(
                        text = text,
                        style = ChiefType.mono.at(size = 12f),
                        color = c.text,
                    )
                }
            }
        }
    }
}

/**
 * Shows the builder's current failure beside the control it belongs to, and nothing otherwise. A
 * failure appears only when its tool equals [tool], and when [proxyId] is given its proxyId must
 * also match. Several ProxySwitch instances on one page therefore each show only their own
 * program's error. Placing FailureFor calls with different tools under different buttons lets one
 * shared failure field appear in the right place.
 */
@Composable
internal fun FailureFor(model: CapBuilderModel, tool: BuilderTool, proxyId: String? = null) {
    // Any mismatch, or no failure at all, returns before anything is drawn. For example, a DRY_RUN
    // failure renders nothing at the DRAFT or TEST spots.
    val failure = model.failure?.takeIf { it.tool == tool && (proxyId == null || it.proxyId == proxyId) } ?: return
    // Only web links are offered as a button.
    val openUrl = failure.openUrl?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
    // Read unconditionally, before the http(s) check is used, so the composition reads the same
    // locals whether or not a link is shown.
    val uriHandler = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        // The failure's message is shown in a danger-toned note, above the optional link button.
        CapsNote(NoteTone.DANGER, failure.message)
        if (openUrl != null) {
            // Opens the checked web link through the platform URI handler. Any other scheme has
            // already been dropped above, so no button appears for it.
            ChiefButton({ uriHandler.openUri(openUrl) }, ButtonKind.SECONDARY, true) {
                ChiefText("Open the provider's key page")
            }
        }
    }
}

/** Advanced: the compiled program and the tools for checking a version of it. */
@Composable
fun CapAdvancedSection(builder: CapBuilderModel, api: BuilderApi, capId: String, write: () -> Unit) {
    // An empty id would make the "cap:" key below match nothing meaningful, so it is refused up
    // front.
    pre(capId.isNotEmpty()) { "A cap needs an id to be read." }
    val colors = Chief.colors
    // The section starts closed. rememberSaveable keeps the open state across recreation, and
    // keying on capId closes it again when another cap is shown.
    var expanded by rememberSaveable(capId) { mutableStateOf(false) }
    // programOf holds a key for whichever program is loaded. Cap keys start with "cap:" and
    // ProxyCard's version keys with "version:", so a loaded version is never mistaken for this
    // cap's program.
    val opened = "cap:$capId"
    // True only while no builder tool is running. Loads are started only in that state, so two
    // tools never overlap from here.
    val idle = builder.working == null

    // The effect runs again whenever one of its three keys changes. Its branches are exclusive: a
    // run starts at most one load. The program comes first, and the proxies are asked for only on
    // a later run where this cap's program is already the open one and the proxies part is still
    // Idle.
    LaunchedEffect(expanded, capId, idle) {
        if (expanded && idle && builder.programOf != opened) {
            // Started on builder.scope, which the model owns, not the page.
            builder.scope.launch { loadProgram(builder, api, capId) }
        } else if (expanded && idle && builder.proxies is CapsPart.Idle) {
            // Proxies are read when the section is open and they have not been read yet.
            builder.scope.launch { loadProxies(builder, api) }
        }
    }

    // The disclosure row sits first, and everything after it appears only while the section is
    // open.
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        // Flipping the local flag is enough to show or hide the section, and opening it changes an
        // effect key, so the effect can start a load.
        Disclosure("Advanced", expanded) { expanded = !expanded }
        if (expanded) {
            ChiefText(
                "The program behind this cap, as Chief runs it, and the tools to check a version of it.",
                ChiefType.small,
                colors.textSecondary,
            )
            // The program is shown only when it is this cap's. If programOf holds something else,
            // such as a version opened from a ProxyCard, the reading notice shows instead until
            // the effect reloads it.
            if (builder.programOf == opened) {
                // The third argument here is true and the caller's write callback is passed on.
                // ProxyCard passes false and a callback that does nothing.
                ProgramBody(builder, api, true, write)
            } else {
                CapsReading("Reading its program…")
            }
        }
    }
}

/** Reads the cap's program into the builder. */
private suspend fun loadProgram(builder: CapBuilderModel, api: BuilderApi, capId: String) {
    // Delegates to the model, which records what it opened in programOf, the value the section
    // compares against.
    builder.openSelectedCap(api, capId)
}

/** Reads the person's programs into the builder. */
private suspend fun loadProxies(builder: CapBuilderModel, api: BuilderApi) {
    // Delegates to the model. The effect calls this only after the program has been opened and
    // while the proxies part is still Idle.
    builder.loadAdvancedProxies(api)
}

/**
 * Editing the manifest drops the last draft result. DraftResult is drawn only while draft is
 * non-null, so stale findings disappear until the text is checked again.
 */
private fun onManifestChange(model: CapBuilderModel, value: String) {
    // The new text is stored first, then the old result is cleared.
    model.manifest = value
    model.draft = null
}

/**
 * Editing the program drops the last draft result for the same reason as the manifest.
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
    // The model's own scope. Every click handler on this page launches into it, so the work is
    // tied to the model rather than to this composition.
    val scope = builder.scope
    // Load the proxies once, unless they are already loaded or a tool is running.
    LaunchedEffect(api) {
        // Runs once per api value. The load is skipped when the list is already Ready or when
        // another tool holds working.
        if (builder.proxies !is CapsPart.Ready && builder.working == null) {
            builder.scope.launch { checkDraft(builder, api) }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s6)) {
        // Back is disabled while any tool is running.
        ChiefButton(
            back, ButtonKind.QUIET, true, enabled = builder.working == null,
            modifier = Modifier.semantics { contentDescription = "Back" },
        ) {
            ButtonText("← Back")
        }
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            // Marked as a heading for accessibility. The other texts in this group are plain.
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
            // Each edit goes through onManifestChange, which also clears the draft. Both fields
            // stop taking edits while a tool runs. Their heights, 220 and 180, are minimums that
            // CodeField checks against 40..600.
            CodeField("Manifest", builder.manifest, { onManifestChange(builder, it) },
                enabled = builder.working == null, height = 220)
            CodeField("Program", builder.source, { onSourceChange(builder, it) },
                enabled = builder.working == null, height = 180)
            // Errors from checking the draft appear here, just above the check button.
            FailureFor(builder, BuilderTool.DRAFT)
            Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically) {
                // Disabled while any tool runs, but it reads "Checking…" only when that tool is
                // DRAFT.
                ChiefButton({ startDraft(scope, builder, api) }, ButtonKind.PRIMARY, true,
                    enabled = builder.working == null) {
                    ButtonText(if (builder.working == BuilderTool.DRAFT) "Checking…" else "Check and save draft")
                }
                // Replaces the manifest and program through startOver, discarding what was typed.
                ChiefButton({ onSecondary(builder) }, ButtonKind.QUIET, true, enabled = builder.working == null) {
                    ButtonText("Recognize instead")
                }
            }
            // The connection key "work" in this hint is the same value onSecondary passes to
            // startOver.
            ChiefText(
                "Grant connections in the manifest's permissions, such as " +
                    "\"work\": { \"key\": \"work\", \"allow\": [\"gmail.send\"] }, then call " +
                    "await work.gmail.send({…}). input holds the caller's input; return what " +
                    "returns describes; fail(\"why\") refuses bad input.",
                ChiefType.small, color = colors.textMuted,
            )
        }
        // Present after a check and gone after any edit to either field.
        builder.draft?.let { DraftResult(it) }
        // The version tools for the draft are shown only when the builder's subject is marked as a
        // draft. A subject of another kind, or none, hides this block.
        builder.subject?.takeIf { it.of == "draft" }?.let { subject ->
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4)) {
                Eyebrow("This version")
                // The on/off switch appears only when the checked draft belongs to a program, that
                // is, when its subject has a proxyId.
                subject.proxyId?.let {
                    ProxySwitch(builder, api, it)
                }
                // VersionTools reads builder.subject itself and draws nothing when it is null.
                VersionTools(builder, api)
            }
        }
        // The person's programs are always listed at the bottom of the page, whatever the draft
        // state.
        ProxiesSection(builder, api)
    }
}

/** Reads the person's programs once the builder opens. */
private suspend fun checkDraft(builder: CapBuilderModel, api: BuilderApi) {
    // Loads the person's programs into the model, the same call startDraft makes after a
    // successful check.
    builder.loadCapBuilderProxies(api)
}

/** Checks the manifest and program and keeps them as a draft version. */
private fun startDraft(scope: CoroutineScope, builder: CapBuilderModel, api: BuilderApi) {
    // The check and the optional reload run in order in one coroutine, so the reload sees the
    // failure value the check left.
    scope.launch {
        // Suspends until the model has checked and saved, or refused, the draft. Any refusal is
        // expected to be in builder.failure afterwards.
        builder.submitCapBuilder(api)
        // The saved draft shows under the person's programs now; a refused one keeps its words on screen.
        if (builder.failure == null) builder.loadCapBuilderProxies(api)
    }
}

/** Starts over from the example manifest and program. */
private fun onSecondary(builder: CapBuilderModel) {
    // The argument matches the connection key used in the page's hint text.
    builder.startOver("work")
}

/** Labelled monospace text field whose minimum height is checked against 40..600 dp. */
@Composable
fun CodeField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
    height: Int,
) {
    // height must lie within 40..600 dp; the lambda supplies the message used when it does not.
    val minHeight = Drawing.pre(height, 40..600) { "CodeField height out of range" }
    // Drawing.pre returns the checked value, so 220 passes through as 220 and becomes the field's
    // minimum height of 220 dp.
    val colors = Chief.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The label sits above the field, while the field also shows it as its placeholder when
        // empty.
        ChiefText(
            text = label,
            style = ChiefType.small.at(13f),
            color = colors.textSecondary,
        )
        // A field that is not enabled takes no edits; otherwise the text passes through unchanged.
        // The height is only a minimum, so the multi-line field can grow past it.
        ChiefField(
            value = value,
            onValueChange = { if (enabled) onChange(it) },
            placeholder = label,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight.dp),
            singleLine = false,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
            ),
            style = ChiefType.mono.at(12.5f),
        )
    }
}

/**
 * A collapsible affordance: an eyebrow with a trailing chevron that is rotated by 90 degrees
 * when [expanded]. The open/closed state is surfaced to accessibility as a stateDescription.
 */
@Composable
fun Disclosure(
    label: String,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    // Shared by the Advanced section and each trace step, so both present the same open/closed
    // affordance.
    val colors = Chief.colors
    // The whole row is the touch target, at least Size.target tall. The Button role is set both by
    // clickable and in semantics.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Size.target)
            .clickable(
                role = Role.Button,
                onClick = { onClick() },
            )
            .semantics {
                role = Role.Button
                stateDescription = if (expanded) "Expanded" else "Collapsed"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        // The label takes all remaining width, which pushes the chevron to the row's end.
        Eyebrow(label, modifier = Modifier.weight(1f))
        // Unrotated while closed, and turned 90 degrees while open, matching CodeBlock's chevron.
        ChiefIconView(
            ChiefIcon.CHEVRON,
            colors.textMuted,
            size = 12.dp,
            modifier = Modifier.run { if (expanded) rotate(90f) else this },
        )
    }
}

// Shows the result of a draft build: its problems, its analysis and its dry-run examples.
@Composable
fun DraftResult(outcome: DraftOutcome) {
    // All lines below are read straight from the outcome, and nothing here changes state.
    val c = Chief.colors
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        // A spacer between the label and the pill pushes the pill to the right edge.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            Eyebrow("What Chief found")
            Spacer(Modifier.weight(1f))
            // outcome.ok alone chooses between "Clean" and "Errors". The warnings do not affect
            // it.
            StatePill(if (outcome.ok) "Clean" else "Errors", if (outcome.ok) PillTone.OK else PillTone.BAD)
        }
        // Drawn only when the draft was saved as a version. Missing parts are dropped from the
        // joined line. For example, id "abc", name "mailer", version 3 and status "draft" read
        // "Version abc · mailer · v3 · draft", and an id alone reads "Version abc".
        outcome.versionId?.let { vid ->
            val meta = listOfNotNull(
                outcome.proxyName,
                outcome.version?.let { "v$it" },
                outcome.status,
            ).joinToString(" · ")
            // Selectable so the version id can be copied by hand.
            SelectionContainer {
                ChiefText(
                    "Version $vid" + if (meta.isEmpty()) "" else " · $meta",
                    ChiefType.mono.at(12f), c.textSecondary,
                )
            }
        }
        // Every error gets its own danger note, and all errors are listed before any warning.
        for (b in outcome.errors) CapsNote(NoteTone.DANGER, b.words)
        for (b in outcome.warnings) CapsNote(NoteTone.WARNING, b.words)
        // The analysis card is shown only when the outcome carries an analysis.
        outcome.analysis?.let { a ->
            Column(
                Modifier.fillMaxWidth().chiefCard(c).padding(Tokens.Space.s4),
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                    ChiefText("What it does", ChiefType.uiStrong.at(14.5f), c.text, Modifier.weight(1f))
                    // The first letter is capitalized, so "read" shows as "Read" in the INFO tone.
                    // Only "write" gets the WARN tone.
                    a.category?.let { cat ->
                        StatePill(cat.replaceFirstChar { it.uppercase() }, if (cat == "write") PillTone.WARN else PillTone.INFO)
                    }
                }
                // Listed scopes are joined with commas into a single warning note.
                if (a.missingScopes.isNotEmpty()) {
                    CapsNote(NoteTone.WARNING, "Needs a reconnect first: ${a.missingScopes.joinToString(", ")}.")
                }
                // Each capability is its own bulleted line.
                for (cap in a.capabilities) {
                    ChiefText("• " + cap, ChiefType.small, c.text)
                }
                ChiefText(
                    "Calls on program line" + (if (a.callLines.size == 1) "" else "s") + " " +
                        a.callLines.joinToString(", ").ifEmpty { "none" } + ". Reads input fields: " +
                        a.inputsRead.joinToString(", ").ifEmpty { "none" } + ".",
                    ChiefType.small, c.textSecondary,
                )
            }
        }
        // The heading and cards appear only when there is at least one dry-run case.
        if (outcome.dryRun.isNotEmpty()) {
            Eyebrow("Dry run of its examples")
            // A case's title comes from its own title, else its operation plus " example", else a
            // 1-based position, so the third untitled case with no operation is "Example 3".
            outcome.dryRun.forEachIndexed { i, dc ->
                DryRunCard(dc, dc.title ?: dc.operation?.let { "$it example" } ?: ("Example ${i + 1}"))
            }
        }
        // This block starts collapsed, unlike the Manifest and Program blocks, which use the
        // default expanded state.
        outcome.askPreview?.let { ap -> CodeBlock("What a destination agent reads from ask", ap, false) }
        // Any next-step text closes the result in muted type.
        outcome.next?.let { ChiefText(it, ChiefType.small, c.textMuted) }
    }
}

/**
 * One dry-run case as a card: its pass/fail pill, the input, each call it made, then the result or
 * the error, and its memory if any.
 */
@Composable
internal fun DryRunCard(drc: DryRunCase, title: String) {
    val c = Chief.colors
    Column(
        modifier = Modifier.fillMaxWidth().chiefCard(c).padding(Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            ChiefText(title, ChiefType.uiStrong.at(14f), c.text, modifier = Modifier.weight(1f), maxLines = 2)
            // The pill follows drc.ok, which also chooses between the result and error lines
            // below.
            StatePill(if (drc.ok) "OK" else "Failed", if (drc.ok) PillTone.OK else PillTone.BAD)
        }
        // The input is written as a single JSON line.
        Mono("input ${BuilderJson.line(drc.input)}")
        // Says so explicitly when the list of calls is empty, instead of showing nothing.
        if (drc.calls.isEmpty()) ChiefText("It made no calls.", ChiefType.small, c.textMuted)
        // Each call is worded by CapBuilderWords.call, the same wording RealRunCard uses.
        drc.calls.forEach { call -> Mono(CapBuilderWords.call(call)) }
        // A passing case with no result prints "result null". A failing case with no error text
        // prints "error it failed".
        if (drc.ok) Mono("result ${drc.result?.let { BuilderJson.line(it, 2000) } ?: "null"}")
        else Mono("error ${drc.error ?: "it failed"}")
        // The memory line is omitted when the case has no memory.
        drc.memory?.let { Mono("memory ${BuilderJson.line(it)}") }
    }
}

// Shows a built program: its version facts, connections, called caps, manifest and source.
@Composable
fun ProgramView(program: CapProgram) {
    // The view is read-only. Both code blocks below start expanded.
    val c = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        // Absent facts are dropped, and the spec hash shows only its first 16 characters, so a
        // result can read "Version abc · spec hash 0123456789abcdef".
        val facts = listOfNotNull(
            "Version ${program.versionId}",
            program.specHash?.let { "spec hash ${it.take(16)}" },
            program.template?.let { "from the template $it" },
        )
        // Selectable so the version id or hash can be copied.
        SelectionContainer {
            ChiefText(facts.joinToString(" · "), ChiefType.mono.at(12f), c.textSecondary)
        }
        // Each binding is shown as "key to value", comma-separated, and only when there is at
        // least one.
        if (program.bindings.isNotEmpty()) {
            ChiefText(
                "Connections: " + program.bindings.entries.joinToString(", ") { (k, a) -> "$k to $a" },
                ChiefType.small,
                c.textSecondary,
            )
        }
        // Dependencies are joined with semicolons.
        if (program.dependencies.isNotEmpty()) {
            ChiefText("Caps it calls: ${program.dependencies.joinToString("; ")}", ChiefType.small, c.textSecondary)
        }
        // The manifest is pretty-printed, so the block shows multi-line JSON.
        CodeBlock("Manifest", BuilderJson.pretty(program.manifest))
        // An empty source shows "(no program)" so the block never looks blank.
        CodeBlock("Program", program.source.ifEmpty { "(no program)" })
    }
}

// Renders the "Your programs" section: its header row with the action button, the failure notice,
// and the list of proxy cards or the loading and empty states.
@Composable
fun ProxiesSection(model: CapBuilderModel, api: BuilderApi) {
    // This section appears both on the builder page and inside CapAdvancedSection's flow via the
    // model's proxies part.
    val colors = Chief.colors
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        // The spacer pushes the "Check all" button to the right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Eyebrow("Your programs")
            Spacer(Modifier.weight(1f))
            // Reloads the whole list. It is disabled while any tool runs.
            ChiefButton(
                { proxiesAction(model, api) },
                ButtonKind.QUIET,
                true,
                enabled = model.working == null,
            ) {
                ChiefText("Check all", style = ChiefType.small, color = Chief.colors.textMuted)
            }
        }
        // Errors from reading the list appear under the header.
        FailureFor(model, BuilderTool.PROXIES)
        // Ready with rows draws cards, and Ready but empty explains how a program comes to exist.
        // Failed draws nothing here, leaving only the note from FailureFor above. Any other state
        // shows the reading notice.
        when (val p = model.proxies) {
            is CapsPart.Ready ->
                if (p.ready.isEmpty()) {
                    ChiefText(
                        "No programs of yours yet. A draft you check here becomes one.",
                        style = ChiefType.small,
                        color = colors.textMuted,
                    )
                } else {
                    // One card per row, in the order the model holds them.
                    p.ready.forEach { ProxyCard(model, api, it) }
                }
            is CapsPart.Failed -> {}
            else -> CapsReading("Reading your programs…")
        }
    }
}

/** Reads the person's programs again. */
private fun proxiesAction(model: CapBuilderModel, api: BuilderApi) {
    // Launched on the model's scope, as the other list loads are.
    model.scope.launch { model.loadProxiesSection(api) }
}

// Card for one proxy row: title, enabled pill, optional switch and an expandable entry per version.
@Composable
fun ProxyCard(model: CapBuilderModel, api: BuilderApi, row: ProxyRow) {
    // Everything in the card reads from the row and the model, and each action goes back through
    // the model.
    val colors = Chief.colors
    Column(
        Modifier
            .fillMaxWidth()
            .chiefCard(colors)
            .padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
            Column(Modifier.weight(1f)) {
                // The title falls back to the program's name, and the name itself is repeated
                // beneath in mono.
                ChiefText(row.title ?: row.name, ChiefType.uiStrong.at(14.5f), colors.text, maxLines = 2)
                ChiefText(row.name, ChiefType.mono.at(12f), colors.textSecondary, maxLines = 1)
            }
            // Copied to a local so the null check below can use it directly.
            val pid = row.proxyId
            // The model's live state wins over the row's stored flag when it is known.
            val enabled = (if (pid != null) model.proxyEnabled(pid) else null) ?: row.enabled
            // A program reads "On" only when the known live value, or the row's flag if that is
            // unknown, is true.
            StatePill(if (enabled) "On" else "Off", if (enabled) PillTone.OK else PillTone.PLAIN)
        }
        // The compact switch is used because this card already shows the name and pill.
        row.proxyId?.let { ProxySwitch(model, api, it, true) }
        // Each version row toggles its program open or closed beneath it.
        row.versions.forEach { v ->
            val key = "version:${v.versionId}"
            // programOf holds one key, so opening one version closes any other version, and the
            // Advanced section's cap program.
            val open = model.programOf == key
            // The status and the version's ok flag are turned into the pill's words and tone.
            val (label, tone) = CapBuilderWords.status(v.status, v.ok)
            // The row is disabled while a tool runs, so an open or close cannot start mid-call.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = Tokens.Size.target)
                    .clickable(enabled = model.working == null, role = Role.Button) {
                        // Clicking an open version closes it at once. Clicking a closed one
                        // launches the load, and the row shows as open only once programOf holds
                        // its key.
                        if (open) model.closeProgram() else model.scope.launch { model.openProxyVersion(api, v, row) }
                    }
                    .semantics {
                        // The description names the action a click will take, not the current
                        // state.
                        contentDescription = if (open) "Hide program" else "View program"
                        role = Role.Button
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            ) {
                // A missing version number shows as "v?".
                ChiefText("v${v.version ?: "?"}", ChiefType.mono, colors.text)
                Spacer(Modifier.weight(1f))
                StatePill(label, tone)
                ChiefIconView(
                    ChiefIcon.CHEVRON, colors.textMuted, 12.dp,
                    modifier = if (open) Modifier.rotate(90f) else Modifier,
                )
            }
            // Failures and the program body are drawn directly under the open row.
            if (open) {
                // Program failures are not filtered by program, but only one version can be open,
                // so they appear in one place.
                FailureFor(model, BuilderTool.PROGRAM)
                // Passes false where CapAdvancedSection passes true, plus a callback that does
                // nothing.
                ProgramBody(model, api, false) {}
            }
        }
    }
}

/**
 * On and off controls for the program [s], with its failure below. [compact] leaves out the title,
 * the pill and the explanation and keeps only the buttons and the failure.
 */
@Composable
fun ProxySwitch(
    model: CapBuilderModel,
    api: BuilderApi,
    s: String,
    compact: Boolean = false,
) {
    // The function reference supplies the message, which is built only if the id is empty.
    pre(s.isNotEmpty(), ::proxySwitchLabel)
    val c = Chief.colors
    // proxyEnabled can answer true, false or null. Null means unknown and decides which buttons
    // appear below.
    val on = model.proxyEnabled(s)
    // Only the switch for the program being switched shows the pending words. The others stay as
    // they are but are disabled by working.
    val pending = model.switching == s
    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        // The full form, with the title, pill and explanation, appears only when not compact.
        if (!compact) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title uses the program's name when the model knows it and otherwise the raw
                // id.
                ChiefText(
                    "Program ${model.proxyName(s) ?: s}",
                    ChiefType.uiStrong.at(14.5f),
                    c.text,
                    Modifier.weight(1f),
                    2,
                )
                // The pill is drawn only when the state is known.
                when (on) {
                    true -> StatePill("On", PillTone.OK)
                    false -> StatePill("Off", PillTone.PLAIN)
                    null -> Unit
                }
            }
            // The explanation of what switching off does appears in the full form only.
            ChiefText(
                "Switched off, it makes no new caps and its caps stop working until it is " +
                    "switched on again. Switching it on again is yours alone.",
                ChiefType.small,
                c.textSecondary,
            )
        }
        // On true only the off button shows and on false only the on button. On null both appear,
        // so the person can act before the state is known.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
            verticalAlignment = Alignment.Top,
        ) {
            if (on != false) {
                // The handler is remembered per model, api and id, so the button keeps the same
                // lambda across recompositions.
                ChiefButton(
                    onClick = remember(model, api, s) { { stopProxy(model, api, s) } },
                    kind = ButtonKind.DANGER,
                    true,
                    enabled = model.working == null,
                    content = proxySwitchStopContent(pending),
                )
            }
            // Shown when the program is off or its state unknown.
            if (on != true) {
                ChiefButton(
                    onClick = remember(model, api, s) { { startProxy(model, api, s) } },
                    kind = ButtonKind.SECONDARY,
                    true,
                    enabled = model.working == null,
                ) {
                    // "Switching…" while this program's switch is under way, whichever direction
                    // it goes.
                    ButtonText(if (pending) "Switching…" else "Turn on")
                }
            }
        }
        // The id is passed so only this program's switch errors appear here.
        FailureFor(model, BuilderTool.PROXY, s)
    }
}

// ── Run program ──────────────────────────────────────────────────── §
@Composable
fun RealRunCard(
    run: RealRun,
) {
    // One real run as a card: its status, its error, the calls it made and its result.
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
            // The status is converted with toInt, so a status of 200 reads "Real run: HTTP 200".
            // Without a status the title is just "Real run".
            ChiefText(
                "Real run${run.status?.let { ": HTTP ${it.toInt()}" } ?: ""}",
                ChiefType.uiStrong.at(14f),
                c.text,
                Modifier.weight(1f),
            )
            // Done or Failed follows run.ok alone, not the HTTP status.
            StatePill(
                if (run.ok) "Done" else "Failed",
                if (run.ok) PillTone.OK else PillTone.BAD,
            )
        }
        // A run's error is shown as a danger note above the calls.
        run.error?.let { CapsNote(NoteTone.DANGER, it) }
        // Calls use the same wording as DryRunCard.
        run.calls.forEach { Mono(CapBuilderWords.call(it)) }
        // The result is pretty-printed in an expandable, copyable block.
        run.result?.let { CodeBlock("Result", BuilderJson.pretty(it)) }
    }
}

/** What the switch's precondition names. */
private fun proxySwitchLabel(): String = "a program switch names its program"

/** Switches the program off. */
private fun stopProxy(model: CapBuilderModel, api: BuilderApi, proxyId: String) {
    // Launched on the model's scope. The model sets switching and working, which drive the pending
    // words and disabled buttons.
    model.scope.launch { model.turnProxyOff(api, proxyId) }
}

/** Switches the program on. */
private fun startProxy(model: CapBuilderModel, api: BuilderApi, proxyId: String) {
    // The same path as stopProxy, in the other direction.
    model.scope.launch { model.turnProxyOn(api, proxyId) }
}

/** The stop button's words while the switch is, or is not, under way. */
private fun proxySwitchStopContent(pending: Boolean): @Composable RowScope.() -> Unit = { ProxySwitchLabel(pending) }

/**
 * One behavior trace: its id and pill, its clock and problems, a disclosure per step, and its
 * intended effects.
 */
@Composable
fun TraceCard(trace: BehaviorTrace) {
    val colors = Chief.colors
    val space = Tokens.Space
    val type = ChiefType
    Column(
        modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(space.s3),
        verticalArrangement = Arrangement.spacedBy(space.s2),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(space.s2), verticalAlignment = Alignment.CenterVertically) {
            // The trace id is shown in mono, at most two lines.
            ChiefText(trace.id, type.mono, colors.text, Modifier.weight(1f), 2)
            StatePill(if (trace.ok) "OK" else "Failed", if (trace.ok) PillTone.OK else PillTone.BAD)
        }
        // The fixed clock the case ran with, when one was given.
        trace.now?.let { ChiefText("Clock $it", type.small, colors.textMuted) }
        // Each problem is a separate danger note.
        trace.problems.forEach { CapsNote(NoteTone.DANGER, it) }
        // Every step starts collapsed. Its state is remembered against the trace id and the step.
        trace.steps.forEach { step ->
            var expanded by remember(trace.id, step) { mutableStateOf(false) }
            // The label joins the operation and the assertion result, as in "send · assertion
            // failed".
            Disclosure(
                "${step.operation} · ${if (step.assertionOk) "assertion passed" else "assertion failed"}",
                expanded,
                { expanded = !expanded },
            )
            // An open step shows its assertion message, its input on one line, and its outcome
            // pretty-printed.
            if (expanded) {
                step.assertionMessage?.let { ChiefText(it, type.small, colors.textSecondary) }
                Mono("input ${BuilderJson.line(step.input)}")
                CodeBlock("Outcome", BuilderJson.pretty(step.outcome))
            }
        }
        // Effects are one JSON line each, joined by newlines into a block that starts collapsed.
        if (trace.intendedEffects.isNotEmpty()) {
            CodeBlock(
                "Intended effects",
                trace.intendedEffects.joinToString("\n") { BuilderJson.line(it) },
                false,
            )
        }
    }
}

/**
 * The result of running the cases: an overall pill, which ids were checked, coverage,
 * dependencies, work, and one TraceCard per trace.
 */
@Composable
fun VerificationView(verification: Verification) {
    val colors = Chief.colors
    val space = Tokens.Space
    val type = ChiefType
    Column(verticalArrangement = Arrangement.spacedBy(space.s2)) {
        Row(horizontalArrangement = Arrangement.spacedBy(space.s2), verticalAlignment = Alignment.CenterVertically) {
            ChiefText("Behavior checks", type.uiStrong.at(14f), colors.text, modifier = Modifier.weight(1f))
            // "All held" only when verification.ok is true.
            StatePill(if (verification.ok) "All held" else "Failed", if (verification.ok) PillTone.OK else PillTone.BAD)
        }
        // The version id is shown whole, while the spec hash and execution id are cut to 16
        // characters. The line is skipped entirely when none of the three is present.
        listOfNotNull(
            verification.versionId?.let { "version $it" },
            verification.specHash?.let { "spec hash ${it.take(16)}" },
            verification.executionId?.let { "execution ${it.take(16)}" },
        ).takeIf { it.isNotEmpty() }?.let { details ->
            SelectionContainer {
                ChiefText(
                    "Checked ${details.joinToString(" · ")}",
                    type.mono.at(12f),
                    colors.textSecondary,
                )
            }
        }
        // Coverage entries are comma-separated.
        if (verification.coverage.isNotEmpty()) {
            ChiefText("Coverage: ${verification.coverage.joinToString(", ")}", type.small, colors.textSecondary)
        }
        // The caps called are joined with semicolons, as in ProgramView.
        if (verification.dependencies.isNotEmpty()) {
            ChiefText(
                "Caps it called: ${verification.dependencies.joinToString("; ")}",
                type.small,
                colors.textSecondary,
            )
        }
        // The work line is drawn only when present.
        verification.work?.let { ChiefText("Work: $it", type.small, colors.textMuted) }
        // Always shown, so the effects listed in the traces are not read as things that happened.
        ChiefText("These are intended effects; no provider effects occurred.", type.small, colors.textMuted)
        // The traces appear in the order they are listed.
        verification.traces.forEach { TraceCard(it) }
    }
}

/*
 * The "Try it" panel (dry run and real run) and the behavior traces panel
 * for the builder's current subject, plus the confirmation for a real run.
 * Shows nothing while there is no subject.
 */
@Composable
fun VersionTools(builder: CapBuilderModel, api: BuilderApi) {
    // Returns before drawing anything when no subject is set.
    val subject = builder.subject ?: return
    val colors = Chief.colors
    val scope = builder.scope
    // Read once per composition and shared by every control below, so all of them enable and
    // disable together.
    val idle = builder.working == null

    Column(
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S5),
        horizontalAlignment = Alignment.Start,
    ) {
        // --- Try it --------------------------------------------------------
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .chiefCard(colors)
                .padding(Tokens.Space.S4),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.S3),
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(
                "Try it",
                ChiefType.uiStrong.at(15f),
                colors.text,
                Modifier.semantics { heading() },
            )
            // The operation chips appear only when the subject lists operations.
            if (subject.operations.isNotEmpty()) {
                ChiefText("Operation", ChiefType.small, colors.textSecondary)
                @OptIn(ExperimentalLayoutApi::class)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                ) {
                    for (operation in subject.operations) {
                        // The chosen operation is drawn as a primary button and marked selected
                        // for accessibility. The rest are secondary.
                        val active = builder.operation == operation
                        // Choosing goes through the model, and the button's kind updates on the
                        // next composition.
                        ChiefButton(
                            onClick = { builder.choose(operation) },
                            kind = if (active) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                            true,
                            enabled = idle,
                            modifier = Modifier.semantics { selected = active },
                        ) {
                            ButtonText(operation)
                        }
                    }
                }
            }
            // Input edits go straight into builder.input, which the dry run reads.
            CodeField(
                label = "Input",
                value = builder.input,
                onChange = { builder.input = it },
                enabled = idle,
                height = 110,
            )
            ChiefText(
                "Against mocks: nothing is sent, and nothing leaves Chief.",
                ChiefType.small,
                colors.textMuted,
            )
            // Launched on the model's scope.
            ChiefButton(
                onClick = { scope.launch { dryRunStep(builder, api) } },
                kind = ButtonKind.SECONDARY,
                true,
                enabled = idle,
            ) {
                // "Running…" only while the dry run itself holds working.
                ButtonText(if (builder.working == BuilderTool.DRY_RUN) "Running…" else "Dry run")
            }
            FailureFor(builder, BuilderTool.DRY_RUN)
            // The last dry run shows in the same card style as the draft's examples.
            builder.dryRun?.let { DryRunCard(it, "Dry run (nothing was sent)") }

            // --- Test for real -------------------------------------------
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(Tokens.Border.Hairline)
                    .background(colors.line),
            )
            // The warning text sits between the divider and the real-run button.
            ChiefText(
                "One audited run of this version with your own connections. It really happens, on your accounts. Use your own address.",
                ChiefType.small,
                colors.textMuted,
            )
            // Only opens the confirmation. Nothing runs until the dialog's confirm launches
            // testStep.
            ChiefButton(
                onClick = { builder.confirmingTest = true },
                kind = ButtonKind.PRIMARY,
                true,
                enabled = idle,
            ) {
                // "Running for real…" only while the real run holds working.
                ButtonText(if (builder.working == BuilderTool.TEST) "Running for real…" else "Test for real")
            }
            FailureFor(builder, BuilderTool.TEST)
            // The last real run shows under its button.
            builder.realRun?.let { RealRunCard(it) }
        }

        // --- Behavior traces -----------------------------------------------
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .chiefCard(colors)
                .padding(Tokens.Space.S4),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.S3),
            horizontalAlignment = Alignment.Start,
        ) {
            // The panel title is marked as a heading for accessibility.
            ChiefText(
                "Behavior traces",
                ChiefType.uiStrong.at(15f),
                colors.text,
                Modifier.semantics { heading() },
            )
            ChiefText(
                "Each case runs the actual program with a fixed clock, its own " +
                    "memory and the provider results you give it. No provider is " +
                    "called, and no cap's turns are used.",
                ChiefType.small,
                colors.textSecondary,
            )
            // The cases text is kept in builder.suite, which the verify call reads.
            CodeField(
                label = "Cases",
                value = builder.suite,
                onChange = { builder.suite = it },
                enabled = idle,
                height = 180,
            )
            // Launched on the model's scope. The button is disabled while any tool runs.
            ChiefButton(
                onClick = { scope.launch { builder.verify(api) } },
                kind = ButtonKind.SECONDARY,
                true,
                enabled = idle,
            ) {
                // "Rehearsing…" only while verification holds working.
                ButtonText(if (builder.working == BuilderTool.VERIFY) "Rehearsing…" else "Run the cases")
            }
            FailureFor(builder, BuilderTool.VERIFY)
            // The verification shows once the model holds one.
            builder.verification?.let { VerificationView(it) }
        }
    }

    // --- Confirmation for "Test for real" ----------------------------------
    if (builder.confirmingTest) {
        // Drawn outside the column so it depends only on confirmingTest. Cancel, back press and
        // outside taps clear that flag. Confirm launches the run.
        BuilderConfirmDialog(
            title = "Run it for real?",
            message = "This runs the version once with your connections: whatever it " +
                "sends, books or changes really happens, on your accounts.",
            action = "Run it for real",
            confirm = { scope.launch { testStep(builder, api) } },
            cancel = { builder.confirmingTest = false },
        )
    }
}

// The builder's confirmation dialog, built from a title, a message and an action.
@Composable
internal fun BuilderConfirmDialog(title: String, message: String, action: String, confirm: () -> Unit, cancel: () -> Unit) {
    // A dialog without a title or an action label is refused.
    pre(title.isNotEmpty() && action.isNotEmpty()) { "a question and its action" }
    val colors = Chief.colors
    // Back press and outside taps both dismiss, and both call cancel.
    Dialog(
        onDismissRequest = cancel,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true),
    ) {
        // The dialog's width is capped at 440 dp and fills up to that.
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .background(colors.surface, RoundedCornerShape(Tokens.Radius.lg))
                .border(Tokens.Border.hairline, colors.line, RoundedCornerShape(Tokens.Radius.lg))
                .padding(Tokens.Space.s6),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s4),
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(title, ChiefType.heading, colors.text)
            ChiefText(message, ChiefType.body, colors.textSecondary)
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons carry equal weight, so they split the row evenly.
                ChiefButton(
                    onClick = cancel,
                    kind = ButtonKind.SECONDARY,
                    enabled = true,
                    modifier = Modifier.weight(1f),
                ) { ButtonText("Cancel") }
                // The confirm button is labelled with the caller's action words.
                ChiefButton(
                    onClick = confirm,
                    kind = ButtonKind.PRIMARY,
                    enabled = true,
                    modifier = Modifier.weight(1f),
                ) { ButtonText(action) }
            }
        }
    }
}
