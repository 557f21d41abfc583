/*
 * Draws one service's connection page from the ServiceModel that KeysModel opened, and reads all
 * its state from that model: what was read, the work in progress, any problem, what connecting
 * gave, the chosen way, and the values typed into its fields. The body is drawn only once the
 * service has been read. Every field writes straight back into the ServiceModel, so the Connect
 * button sends whatever the page currently holds. The back gesture, the top button and Cancel all
 * close the page through KeysModel.closeService.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.ServiceShown
import ai.selrira.chief.client.places.WaySignIn
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.PullToRefreshBox
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.manage.AddWays
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One service's page: how it connects, the fields the chosen way asks for, what connecting gave,
 * and removing it when it is one of the org's own connectors. [backTo] names where back goes;
 * [makeFrom] opens the cap gallery at a template made with the new key.
 */
@Composable
fun ServicePage(
    model: KeysModel,
    door: ServiceModel,
    browser: KeysBrowser,
    scope: CoroutineScope,
    backTo: String = "Connections",
    makeFrom: ((String) -> Unit)? = null,
) {
    val colors = Chief.colors
    // Keyed on the ServiceModel, so opening another service starts with a fresh flag; it is set to
    // true before the launch so the pull indicator shows at once.
    val refreshing = remember(door) { mutableStateOf(false) }
    // The system back gesture closes the page the same way the on-screen buttons do.
    BackHandler { model.closeService() }
    PullToRefreshBox(
        refreshing.value,
        {
            refreshing.value = true
            scope.launch { loadServiceWithRefresh(door, refreshing) }
        },
        Modifier.fillMaxSize(),
    ) {
        Column(
            Modifier.fillMaxSize().background(colors.bg).statusBarsPadding().verticalScroll(rememberScrollState())
                .imePadding().padding(start = Tokens.Space.s4, top = Tokens.Space.s2, end = Tokens.Space.s4, bottom = Tokens.Space.s6),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
        ) {
            ChiefButton(
                { model.closeService() },
                ButtonKind.QUIET,
                true,
                modifier = Modifier.semantics { contentDescription = "Back to $backTo" },
            ) { ButtonText(backTo) }
            // A failed read shows the error in its own words, and Try again repeats the read
            // through reloadService, the same call openService makes.
            when (val shown = door.shown) {
                KeySection.Loading -> KeyWorkingView("Reading the service\u2026")
                is KeySection.Failed -> {
                    KeyNoteView(KeyNotice.failure(shown.error), null, null)
                    ChiefButton({ scope.launch { reloadService(door) } }, ButtonKind.SECONDARY, true) {
                        ButtonText("Try again")
                    }
                }
                is KeySection.Loaded -> ServiceBody(model, door, shown.loaded, browser, scope, makeFrom)
            }
        }
    }
}

@Composable
private fun ColumnScope.ServiceBody(
    model: KeysModel,
    door: ServiceModel,
    shown: ServiceShown,
    browser: KeysBrowser,
    scope: CoroutineScope,
    makeFrom: ((String) -> Unit)?,
) {
    val colors = Chief.colors
    val service = shown.service
    Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s4), verticalAlignment = Alignment.Top) {
        KeyGlyph(KeyMark.of(service.mark), size = 56.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
            ChiefText(service.title, ChiefType.title, colors.text, Modifier.semantics { heading() })
            serviceLine(service)?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
        }
    }
    door.working?.let { KeyWorkingView(it) }
    door.problem?.let { KeyNoteView(KeyNotice(it, KeyNotice.Tone.WARN), null, null) }
    // The working, problem and connected notes stack in that order, so more than one can show at
    // once.
    door.connected?.let { connected ->
        KeyNoteView(
            KeyNotice(
                KeyWords.connected(service.title, connected.account, connected.count, connected.unit),
                KeyNotice.Tone.OK,
                connected = connected.handle,
            ),
            null,
            null,
        )
        // Keyed on the connected key's id, so the made-with templates are read once for each new
        // connection, not on every recomposition.
        LaunchedEffect(connected.keyId) { door.loadMadeWith() }
        val made = door.madeWith
        // Shows only when the made-with read has returned and the caller passed makeFrom; links
        // inside it open through the browser.
        if (made != null && makeFrom != null) MadeWithSection(made, makeFrom) { browser.visit(it) }
    }
    // With a single way there is no chooser; door.choose switches which way's fields are drawn
    // below.
    if (shown.ways.size > 1) {
        AddWays(shown.ways.map { way -> way.title to { door.choose(way.id) } }, door.way?.title)
    }
    val way = door.way
    if (way != null) {
        way.difference?.let { ChiefText(it, ChiefType.small, colors.textSecondary) }
        // Guide steps are numbered from one, so the step at index 0 reads "1. …".
        way.guide?.steps?.forEachIndexed { i, step ->
            ChiefText("${i + 1}. $step", ChiefType.small, colors.textSecondary)
        }
        // Site fields are keyed by field name in door.site; a field that has no value yet shows as
        // empty.
        for (field in way.form.site) {
            KeyField(field.label, field.help ?: "", door.site[field.name] ?: "", { door.site[field.name] = it })
        }
        // An "account" way draws no secret fields; other kinds draw them by sign-in type, and an
        // OAuth client way whose form is marked ownApp asks for nothing here.
        if (way.kind != "account") {
            when (way.signIn) {
                WaySignIn.TOKEN ->
                    KeyField(way.form.tokenLabel ?: "Token", "Pasted, never shown again", door.secret, { door.secret = it }, secret = true)
                WaySignIn.BASIC -> {
                    KeyField(way.form.usernameLabel ?: "User name", "", door.username, { door.username = it })
                    KeyField(way.form.tokenLabel ?: "Password", "", door.secret, { door.secret = it }, password = true)
                }
                WaySignIn.OAUTH_CLIENT -> if (!way.form.ownApp) {
                    KeyField("Client ID", "From the app you made at the service", door.clientId, { door.clientId = it })
                    KeyField("Client secret", "Pasted, never shown again", door.clientSecret, { door.clientSecret = it }, secret = true)
                }
            }
        }
        door.shapeProblem?.let { ChiefText(it, ChiefType.small, colors.warning) }
        // Connect is disabled while any work is running on this page, so a second connect cannot
        // start on top of the first.
        ChiefButton({ scope.launch { connectAndOpen(door, browser) } }, ButtonKind.PRIMARY, true, enabled = door.working == null) {
            ButtonText("Connect")
        }
    }
    // Only the org's own connectors can be removed here, and this button is likewise disabled
    // while work is running.
    if (service.isOrgConnector) {
        ChiefButton({ scope.launch { removeAndClose(door, model) } }, ButtonKind.DANGER, true, enabled = door.working == null) {
            ButtonText("Remove this connector")
        }
    }
    ChiefButton({ model.closeService() }, ButtonKind.QUIET, true) { ButtonText("Cancel") }
}
