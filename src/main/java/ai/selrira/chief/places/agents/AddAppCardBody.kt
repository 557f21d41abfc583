/*
 * Renders the add-app card's content inside a column, branching on the exact value of `current`.
 * "other" shows a prompt to paste and a button that sets the caller's `allowing` flag. "terminal"
 * shows the model's issued result if there is one, and the connect form if not. Any other value is
 * looked up through AddAppWords.app and gets connector steps, or the paste prompt when no
 * connector is given. The class holds no state of its own, so each recomposition reads the
 * constructor values afresh.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The add-app card's content: the connector steps for an app, the
 * connect form for a terminal, or a prompt to paste for any other app.
 */
class AddAppCardBody(
    private val current: String,
    private val colors: ai.selrira.chief.theme.Palette,
    private val front: String?,
    private val model: AgentsModel,
    private val api: ChiefApi,
    private val connector: String?,
    private val openUri: androidx.compose.ui.platform.UriHandler,
    private val email: String,
    private val allowing: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Only exact matches take the first two branches; every other value reaches the final
        // branch and is looked up as an app.
        if (current == "other") {
            ai.selrira.chief.theme.ChiefText(
                "Paste this into it",
                ai.selrira.chief.theme.ChiefType.compact,
                colors.text,
            )
            // When front is null, no prompt block is drawn, but the explanation and the code
            // button still appear.
            front?.let { CopyBlock(AddWords.connectPrompt(email, it)) }
            ai.selrira.chief.theme.ChiefText(
                "It connects itself, and shows you a code and a link: " +
                    "you allow it there.",
                ai.selrira.chief.theme.ChiefType.small,
                colors.textSecondary,
            )
            // The button only writes the shared flag, which the caller owns; any reaction to it
            // happens outside this body.
            ai.selrira.chief.theme.ChiefButton(
                onClick = { allowing.value = true },
                kind = ai.selrira.chief.theme.ButtonKind.QUIET,
                true,
            ) {
                ai.selrira.chief.theme.ButtonText("Enter its code")
            }
        } else if (current == "terminal") {
            // Copying issued into a local lets the null check narrow it to non-null for
            // IssuedView.
            val issued = model.issued
            if (issued != null) {
                IssuedView(model, issued)
            } else {
                ai.selrira.chief.theme.ChiefText(
                    "From a terminal: chief login",
                    ai.selrira.chief.theme.ChiefType.compact,
                    colors.text,
                )
                ConnectForm(model, api)
            }
        } else {
            val app = AddAppWords.app(current)
            // With a connector the card shows numbered steps; without one it falls back to the
            // paste prompt.
            if (connector != null) {
                ai.selrira.chief.theme.ChiefText(
                    "1 · Copy Chief's address",
                    ai.selrira.chief.theme.ChiefType.compact,
                    colors.text,
                )
                CopyBlock(connector)
                ai.selrira.chief.theme.ChiefText(
                    AddAppWords.addIn(app.name),
                    ai.selrira.chief.theme.ChiefType.compact,
                    colors.text,
                    Modifier.padding(top = ai.selrira.chief.theme.Tokens.Space.s2),
                )
                ai.selrira.chief.theme.ChiefText(
                    app.steps,
                    ai.selrira.chief.theme.ChiefType.small,
                    colors.textSecondary,
                )
                if (connector.startsWith("https://")) {
                    ai.selrira.chief.theme.ChiefButton(
                        onClick = { openUri.openUri(app.url) },
                        kind = ai.selrira.chief.theme.ButtonKind.SECONDARY,
                        true,
                    ) {
                        ai.selrira.chief.theme.ButtonText(
                            "Open ${app.name}",
                        )
                    }
                } else {
                    ai.selrira.chief.theme.ChiefText(
                        "Connectors need an HTTPS address. " +
                            "Open Chief on the web to finish setup.",
                        ai.selrira.chief.theme.ChiefType.small,
                        colors.danger,
                    )
                }
                // The muted limit line is drawn only when the app defines one.
                app.limit?.let {
                    ai.selrira.chief.theme.ChiefText(
                        it,
                        ai.selrira.chief.theme.ChiefType.small,
                        colors.textMuted,
                    )
                }
            } else {
                // No connector: hand over the prompt to paste instead.
                ai.selrira.chief.theme.ChiefText(
                    "This Chief serves no connector",
                    ai.selrira.chief.theme.ChiefType.compact,
                    colors.text,
                )
                ai.selrira.chief.theme.ChiefText(
                    "Paste this into ${app.name} instead:",
                    ai.selrira.chief.theme.ChiefType.small,
                    colors.textSecondary,
                )
                // As in the "other" branch, a null front leaves only the two headings above.
                front?.let { CopyBlock(AddWords.connectPrompt(email, it)) }
            }
        }
    }
}
