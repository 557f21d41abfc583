/*
 * Shows a picker of ways to add a key and, below it, a form for whichever way is chosen, driven by
 * the open state that the picker's chips go through choose to set. All text inputs live in
 * MutableState holders passed into KeyCatalogueContent, so typed values survive panel switches and
 * are read by KeysModel calls launched on the given scope. Every action button that launches work
 * is greyed out unless idle is true. Results such as found registry entries and the searching flag
 * are read back from the model on each recomposition.
 */
package ai.selrira.chief.places.keys

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import kotlin.text.take

/**
 * The way picker and, under it, the panel for the chosen way: MCP,
 * webhook, or an API connection written by hand.
 */
private class KeyCatalogueContent(val scope: kotlinx.coroutines.CoroutineScope, val model: KeysModel, val browser: KeysBrowser, val done: () -> Unit, val open: MutableState<KeyWay?>, val server: ServerForm, val idle: Boolean, val colors: ai.selrira.chief.theme.Palette, val address: MutableState<String>, val search: MutableState<String>, val hookName: MutableState<String>, val hookUrl: MutableState<String>, val hookNotes: MutableState<String>) {

    @Composable
    fun ColumnScope.Content() {
        // Each KeyWay entry becomes a chip whose tap routes through choose. The current way's chip
        // is passed as the highlighted one, or null when nothing is open yet.
        ai.selrira.chief.places.manage.AddWays(KeyWay.entries.map { it.chip to { choose(scope, open, model, done, browser, it) } }, open.value?.chip)
        // Nothing is drawn under the picker until a way has been chosen.
        open.value?.let { way ->
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(ai.selrira.chief.theme.Tokens.Space.s3), horizontalAlignment = Alignment.Start) {
                // Any KeyWay entry other than these three falls to the empty else branch and shows
                // no panel.
                when (way) {
                    KeyWay.MCP -> {
                        // The remembered setter keeps one callback instance across recompositions
                        // instead of building a new lambda each time.
                        KeyField(
                            "Its address",
                            "https://mcp.example.com/mcp",
                            address.value,
                            remember { { v: String -> address.value = v } },
                            monospace = true,
                        )
                        ServerSignIn(server)
                        // Needs a non-blank address. The sign-in runs in a coroutine on scope, so
                        // the click handler returns at once.
                        ai.selrira.chief.theme.ChiefButton(
                            { scope.launch { model.signIn(server, done, address, browser) } },
                            ai.selrira.chief.theme.ButtonKind.SECONDARY,
                            true,
                            enabled = idle && address.value.isNotBlank(),
                        ) { ai.selrira.chief.theme.ChiefText("Connect") }
                        KeyField(
                            "Or find it by name",
                            "Linear, Notion, Stripe…",
                            search.value,
                            remember { { v: String -> search.value = v } },
                        )
                        // Unlike Connect, this does not check that the search text is non-blank.
                        // It is disabled only while a registry search is already running.
                        ai.selrira.chief.theme.ChiefButton(
                            { scope.launch { model.search(search) } },
                            ai.selrira.chief.theme.ButtonKind.SECONDARY,
                            true,
                            enabled = idle && !model.searchingRegistry,
                        ) { ai.selrira.chief.theme.ChiefText("Find") }
                        // The results list is left out entirely when there are no results, not
                        // shown empty.
                        if (model.found.isNotEmpty()) {
                            ai.selrira.chief.theme.ManageList(model.found) {
                                ManageRow(idle, scope, model, browser, done)
                            }
                        }
                        // While this flag is set, the Find button above is also disabled.
                        if (model.searchingRegistry) {
                            KeyWorkingView("Searching the MCP Registry…")
                        }
                    }

                    KeyWay.WEBHOOK -> {
                        // Input is cut to its first 200 characters, so pasting 250 keeps only 200.
                        // The URL and notes fields below cap at 2100 and 1000.
                        KeyField("What it does", "Posts to the team channel", hookName.value, { hookName.value = it.take(200) })
                        // Masked so the URL is hidden on screen while it is typed.
                        KeyField(
                            "Its URL",
                            "https://hooks.example.com/…",
                            hookUrl.value,
                            { hookUrl.value = it.take(2100) },
                            monospace = true,
                            masked = true,
                            caption = "Chief seals it; nobody sees it again, agents included.",
                        )
                        KeyField(
                            "What it expects",
                            "The JSON it takes, such as {\"text\": \"…\"}",
                            hookNotes.value,
                            { hookNotes.value = it.take(1000) },
                        )
                        // Notes are optional: Save needs only a non-blank name and URL.
                        ai.selrira.chief.theme.ChiefButton(
                            { scope.launch { model.saveWebhook(done, hookName, hookUrl, hookNotes) } },
                            ai.selrira.chief.theme.ButtonKind.SECONDARY,
                            true,
                            enabled = idle && hookName.value.isNotBlank() && hookUrl.value.isNotBlank(),
                        ) { ai.selrira.chief.theme.ChiefText("Save") }
                    }

                    KeyWay.API -> {
                        ai.selrira.chief.theme.ChiefText(
                            "Write its connection by hand: its docs, its address, how it signs in and each request. Chief checks it and asks for its secret on the same page. Or let Chief write it for you: say what to connect in the field above.",
                            ai.selrira.chief.theme.ChiefType.small,
                            colors.textSecondary,
                        )
                        // This is the only button in the panel that is not gated on idle. It
                        // passes the model's hand-written API page to finish.
                        ai.selrira.chief.theme.ChiefButton(
                            { finish(browser, done, model.apiByHandPage, "the API") },
                            ai.selrira.chief.theme.ButtonKind.SECONDARY,
                            true,
                        ) { ai.selrira.chief.theme.ChiefText("Write it by hand") }
                    }

                    else -> {}
                }
            }
        }
    }
}
