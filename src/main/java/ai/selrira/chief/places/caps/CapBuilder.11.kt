package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.BuilderApi
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import kotlinx.coroutines.launch

/*
 * The "Try it" panel (dry run and real run) and the behavior traces panel
 * for the builder's current subject, plus the confirmation for a real run.
 * Shows nothing while there is no subject.
 */
@Composable
fun VersionTools(builder: CapBuilderModel, api: BuilderApi) {
    // Without a subject nothing is drawn, including the confirmation dialog.
    val subject = builder.subject ?: return
    val colors = Chief.colors
    val scope = builder.scope
    // All inputs and buttons below are enabled only while no tool is working, so at most one of
    // dry run, real run or verify can be started from here at a time.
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
            // With no operations on the subject, the picker and its label are left out entirely.
            if (subject.operations.isNotEmpty()) {
                ChiefText("Operation", ChiefType.small, colors.textSecondary)
                @OptIn(ExperimentalLayoutApi::class)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                    verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                ) {
                    for (operation in subject.operations) {
                        // The chosen operation is marked both visually, as the primary kind, and
                        // for accessibility, through the selected state.
                        val active = builder.operation == operation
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
            ChiefButton(
                onClick = { scope.launch { dryRunStep(builder, api) } },
                kind = ButtonKind.SECONDARY,
                true,
                enabled = idle,
            ) {
                // The busy label shows only on the button whose tool is working; the other buttons
                // keep their normal labels but stay disabled.
                ButtonText(if (builder.working == BuilderTool.DRY_RUN) "Running…" else "Dry run")
            }
            // Failures are shown per tool, so a dry run error appears here and not under the real
            // run or the cases.
            FailureFor(builder, BuilderTool.DRY_RUN)
            // The result card appears only once a dry run has produced a result. The real run and
            // verification cards work the same way.
            builder.dryRun?.let { DryRunCard(it, "Dry run (nothing was sent)") }

            // --- Test for real -------------------------------------------
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(Tokens.Border.Hairline)
                    .background(colors.line),
            )
            ChiefText(
                "One audited run of this version with your own connections. It really happens, on your accounts. Use your own address.",
                ChiefType.small,
                colors.textMuted,
            )
            // This button only raises the confirmation; the real run is launched from the dialog's
            // confirm action, never directly from this click.
            ChiefButton(
                onClick = { builder.confirmingTest = true },
                kind = ButtonKind.PRIMARY,
                true,
                enabled = idle,
            ) {
                ButtonText(if (builder.working == BuilderTool.TEST) "Running for real…" else "Test for real")
            }
            FailureFor(builder, BuilderTool.TEST)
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
            CodeField(
                label = "Cases",
                value = builder.suite,
                onChange = { builder.suite = it },
                enabled = idle,
                height = 180,
            )
            ChiefButton(
                onClick = { scope.launch { builder.verify(api) } },
                kind = ButtonKind.SECONDARY,
                true,
                enabled = idle,
            ) {
                ButtonText(if (builder.working == BuilderTool.VERIFY) "Rehearsing…" else "Run the cases")
            }
            FailureFor(builder, BuilderTool.VERIFY)
            builder.verification?.let { VerificationView(it) }
        }
    }

    // --- Confirmation for "Test for real" ----------------------------------
    if (builder.confirmingTest) {
        // The dialog sits outside both cards and appears whenever confirmingTest is set.
        // Dismissing it clears the flag without running anything.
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
