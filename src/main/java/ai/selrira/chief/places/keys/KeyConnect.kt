/*
 * Builds the add-a-connection sheet in Compose. KeyConnectSheet wraps KeyCatalogue in a column at
 * least as tall as the screen. KeyCatalogue lays out three steps: a free-text field, then either
 * the catalog or search results, then hand-made forms for each KeyWay. The typed text in `serving`
 * drives both the catalog search and the assistant or registry path. Picks and form submissions
 * launch suspending KeysModel calls in the given scope, then either open a returned URL through
 * keyCatalogueFinish or call done when the model's notice has OK tone. ServerSignIn edits a
 * ServerForm that keyCatalogueAddServer later reads.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.CatalogService
import ai.selrira.chief.client.places.FoundServer
import ai.selrira.chief.client.places.ServiceCatalog
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.manage.AddSayField
import ai.selrira.chief.places.manage.AddStep
import ai.selrira.chief.shell.LocalOrgChoice
import ai.selrira.chief.shell.MadeInField
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageColumn
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

import java.net.URI
import java.net.URISyntaxException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The body of the add-a-connection sheet: say what to connect or search, pick a known
 * service, or set a connection up by hand.
 */
@Composable
fun ColumnScope.KeyCatalogue(
    model: KeysModel,
    browser: KeysBrowser,
    scope: CoroutineScope,
    done: () -> Unit,
) {
    val colors = Chief.colors
    val catalog = model.catalog
    // Which by-hand form is open, or null for none; make toggles it and registry forces it to MCP.
    val shown = remember { mutableStateOf<KeyWay?>(null) }
    val wayAll = remember { mutableStateOf(false) }
    // Seeded from the catalog's current query, this one value is the search text, the text the
    // assistant is asked about, and the text a registry search starts from.
    val serving = remember { mutableStateOf(catalog.query) }
    val address = remember { mutableStateOf("") }
    // Holds the text of the last registry search, separate from serving, so the MCP heading and
    // server list keep describing that search while the field is edited further.
    val found = remember { mutableStateOf("") }
    // A single ServerForm kept across recompositions; ServerSignIn writes into it and
    // keyCatalogueAddServer reads from it.
    val form = remember { ServerForm() }
    val apiName = remember { mutableStateOf("") }
    val endpoint = remember { mutableStateOf("") }
    val key = remember { mutableStateOf("") }
    val hookName = remember { mutableStateOf("") }
    val hookUrl = remember { mutableStateOf("") }
    val hookNotes = remember { mutableStateOf("") }
    // While model.working is non-null, room is false, which disables every by-hand button, the
    // registry rows and the Connect, Add and Save buttons, and makes assist do nothing.
    val room = model.working == null

    // Opens what a step handed back in Chief's browser, then closes the sheet.
    fun finish(
        url: String,
        title: String,
    ) = keyCatalogueFinish(browser, done, url, title)

    // The sheet closes straight away; openService runs in the launched coroutine without being
    // awaited here.
    fun choose(service: CatalogService) {
        scope.launch { model.openService(service.id) }
        done()
    }

    // A way without a service opens (or closes) its form; one with a service starts at once.
    fun make(way: KeyWay) {
        if (way.service == null) {
            shown.value = if (shown.value == way) null else way
            return
        }
        // A non-null result is a URL opened under the way's title; a null result closes the sheet
        // only when the notice is OK, otherwise the sheet stays open with the notice.
        scope.launch {
            val opened = model.start(way)
            if (opened != null) {
                finish(opened, way.title)
            } else if (model.notice?.tone == KeyNotice.Tone.OK) {
                done()
            }
        }
    }

    // Same outcome rules as make; with no name, the browser title falls back to "the server".
    fun connect(
        link: String,
        named: String?,
        via: String?,
    ) {
        scope.launch {
            val opened = model.connect(link, named, via)
            if (opened != null) {
                finish(opened, named ?: "the server")
            } else if (model.notice?.tone == KeyNotice.Tone.OK) {
                done()
            }
        }
    }

    // found is copied from serving before the search starts, so the heading names the very text
    // that was searched; the MCP form is opened to show the results.
    fun registry() {
        found.value = serving.value
        shown.value = KeyWay.MCP
        scope.launch { keyCatalogueFindServers(model, serving) }
    }

    // Loads the catalog once for each catalog instance this composable is given.
    LaunchedEffect(catalog) { catalog.load() }
    // Typing is debounced before the catalog is searched; clearing searches at once.
    LaunchedEffect(serving.value) {
        if (serving.value.isNotBlank()) delay(250L)
        catalog.search(serving.value)
    }

    val orgs = LocalOrgChoice.current
    // Survives configuration changes; stays null until the user picks in MadeInField, and is
    // passed to orgs.madeIn together with a null second argument.
    val madeAs = rememberSaveable { mutableStateOf<String?>(null) }
    val org = orgs?.madeIn(madeAs.value, null)
    // Keep the model on the org chosen to make the connection in.
    SideEffect { model.madeIn = org?.id }
    // Report what the model makes back to the org chooser.
    LaunchedEffect(model, orgs) { model.onMade = { id -> orgs?.made(id) } }

    if (orgs != null) {
        MadeInField(orgs, org) { made -> madeAs.value = made.id }
    }

    // services is null unless the whole catalog is Loaded; a loaded section is then cast to
    // ServiceCatalog.
    val services = catalog.all as? KeySection.Loaded<*>
    // Only a loaded catalog whose assistant flag is true counts; null, Loading or Failed sections
    // all give false.
    val assisted = (services?.loaded as ServiceCatalog?)?.assistant == true

    // Blank text or no room makes this a no-op. Without the assistant it falls back to a registry
    // search and keeps the sheet open; with it, the request is launched and the sheet closes at
    // once.
    fun assist() {
        if (serving.value.isNotBlank() && room) {
            if (!assisted) {
                registry()
                return
            }
            scope.launch { model.assistant(serving.value) }
            done()
        }
    }

    // Activity from the model opens the handed-back text in the browser under the title "it", then
    // closes the sheet.
    KeysActivity(model) { text -> finish(text, "it") }

    AddStep("1 · Say it or search") {
        // Input is cut to 200 characters, and Enter runs assist.
        AddSayField(
            "What should Chief connect?",
            "Connect my work Gmail · Calendly · paste an address",
            "↵ Chief does it",
            serving.value,
            { words -> serving.value = words.take(200) },
            "Type a name to filter the list below, or say what you want and press " +
                "Enter: Chief finds the service, asks you to sign in, and shows each step.",
            { assist() },
        )
    }

    AddStep("2 · Or pick one") {
        // Any text switches to search results; assist is handed over only when the catalog has an
        // assistant, so the ask-Chief row appears only then.
        if (serving.value.isNotBlank()) {
            Found(catalog, ::choose, if (assisted) ::assist else null, ::registry)
        } else {
            Catalog(catalog, wayAll.value, { wayAll.value = !wayAll.value }, ::choose)
        }
    }

    AddStep("3 · By hand, for builders") {
        // One button per KeyWay entry; the way whose form is open is drawn as PRIMARY.
        for (way in KeyWay.entries) {
            ChiefButton(
                { make(way) },
                if (shown.value == way) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                enabled = room,
            ) { ButtonText(way.title) }
        }
        when (shown.value) {
            KeyWay.MCP -> {
                // Results appear only after a registry search has been made; each row is disabled
                // while room is false.
                if (found.value.isNotBlank()) {
                    ChiefText("Public servers for “${found.value}”", ChiefType.small, colors.textMuted)
                    for (server in model.servers) {
                        ServerRow(server, !room) { connect(server.url, server.title, server.registryName) }
                    }
                }
                // The address is trimmed and capped at 5000 characters as it is typed.
                KeyField(
                    "The server's address",
                    "https://mcp.example",
                    address.value,
                    { a -> address.value = a.trim().take(5000) },
                )
                ServerSignIn(form)
                // The form, address state and browser are all handed over; whether the sheet
                // closes is decided inside keyCatalogueAddServer.
                ChiefButton(
                    { scope.launch { keyCatalogueAddServer(model, form, done, address, browser) } },
                    ButtonKind.PRIMARY,
                    enabled = room,
                ) { ButtonText("Connect") }
            }
            KeyWay.API -> {
                KeyField("Name (optional)", "Weather", apiName.value, { a -> apiName.value = a.take(80) })
                KeyField(
                    "The API's base URL",
                    "https://api.example/v1",
                    endpoint.value,
                    { a -> endpoint.value = a.trim().take(5000) },
                )
                KeyField(
                    "Its key",
                    "Pasted, never shown again",
                    key.value,
                    { a -> key.value = a.take(5000) },
                    secret = true,
                )
                // Nothing here calls done, so the sheet stays open after the API is added.
                ChiefButton(
                    { scope.launch { model.addApi(endpoint.value, apiName.value, key.value) } },
                    ButtonKind.PRIMARY,
                    enabled = room,
                ) { ButtonText("Add") }
            }
            KeyWay.WEBHOOK -> {
                KeyField("What it does", "Posts to the team channel", hookName.value, { hookName.value = it.take(200) })
                KeyField(
                    "Its URL",
                    "https://hooks.example.com/…",
                    hookUrl.value,
                    { hookUrl.value = it.take(2100) },
                    secret = true,
                    note = "Chief seals it; nobody sees it again, agents included.",
                )
                KeyField(
                    "What it expects",
                    "The JSON it takes, such as {\"text\": \"…\"}",
                    hookNotes.value,
                    { hookNotes.value = it.take(1000) },
                )
                // Save needs room plus a non-blank name and URL; the notes may stay empty.
                ChiefButton(
                    { scope.launch { keyCatalogueAddWebhook(model, done, hookName, hookUrl, hookNotes) } },
                    ButtonKind.PRIMARY,
                    enabled = room && hookName.value.isNotBlank() && hookUrl.value.isNotBlank(),
                ) { ButtonText("Save") }
            }
            else -> {}
        }
    }
}

/** The sheet that adds a connection, at least as tall as the screen. */
@Composable
fun KeyConnectSheet(
    model: KeysModel,
    browser: KeysBrowser,
    scope: CoroutineScope,
    done: () -> Unit,
) {
    // The screen height is the minimum height, so the sheet fills the screen even when the catalog
    // is short; imePadding keeps the fields above the keyboard.
    val tall = LocalConfiguration.current.screenHeightDp.dp
    ChiefSheet(title = "Add a connection", onDismiss = done) {
        ManageColumn(
            Modifier
                .heightIn(min = tall)
                .padding(start = Tokens.Space.s4, top = Tokens.Space.s2, end = Tokens.Space.s4)
                .imePadding(),
        ) {
            KeyCatalogue(model, browser, scope, done)
        }
    }
}

// ---------- the shared catalog of services ----------

/**
 * The services Chief knows: yours and the popular ones, connected first; every
 * service by category when asked for, or when there is nothing to show first.
 */
@Composable
private fun Catalog(
    catalog: KeyCatalog,
    wayAll: Boolean,
    onWayAll: () -> Unit,
    onChoose: (CatalogService) -> Unit,
) {
    // A null section is treated the same as Loading.
    when (val section = catalog.all) {
        null, KeySection.Loading -> KeyWorkingView("Reading the services Chief knows…")
        is KeySection.Failed -> KeyNoteView(KeyNotice.failure(section.error), null, null)
        is KeySection.Loaded<*> -> {
            // Yours come before popular, and distinctBy keeps the first entry for each id, so a
            // service in both lists keeps its place among yours.
            val held = (catalog.yours + catalog.popular).distinctBy { it.id }
            // A stable split that puts connected services first while keeping order: [A,
            // B(connected), C] becomes [B, A, C].
            val mine = held.filter(::connected) + held.filterNot(::connected)
            if (mine.isNotEmpty()) ManageList(mine, { it.id }) { item -> ServiceRow(item) { onChoose(item) } }
            // The link's words get the count of every service in the loaded ServiceCatalog, not
            // just those shown above.
            ManageLink(
                AddConnectionWords.all((section.loaded as ServiceCatalog).services.size),
                onClick = onWayAll,
            )
            // The full list by category appears when toggled on, or by itself when there are
            // neither yours nor popular services.
            if (wayAll || mine.isEmpty()) {
                for ((category, group) in catalog.byCategory) {
                    ManageSection(category) {
                        ManageList(group, { it.id }) { option -> ServiceRow(option) { onChoose(option) } }
                    }
                }
            }
        }
    }
}

/** Search results, connected first; with none, offers to ask Chief or to search the MCP Registry. */
@Composable
private fun Found(
    catalog: KeyCatalog,
    onChoose: (CatalogService) -> Unit,
    onFollow: (() -> Unit)?,
    onRegistry: () -> Unit,
) {
    when (val section = catalog.results) {
        null, KeySection.Loading -> KeyWorkingView("Searching…")
        is KeySection.Failed -> KeyNoteView(KeyNotice.failure(section.error), null, null)
        is KeySection.Loaded<*> -> {
            // The results section is taken to hold a List<CatalogService>; the cast is not checked
            // at runtime.
            @Suppress("UNCHECKED_CAST")
            val matching = section.loaded as List<CatalogService>
            if (matching.isEmpty()) {
                // The query is cut to 40 characters for the row titles.
                val asked = catalog.query.take(40)
                // With onFollow there are two rows, ask-Chief first and then the registry; without
                // it there is only the registry row.
                ManageList(if (onFollow != null) listOf(true, false) else listOf(false)) { inviting ->
                    if (inviting) {
                        ManageRow(
                            title = "Ask Chief to connect “$asked”",
                            subtitle = "Chief finds its MCP server or API and asks only for what it needs",
                            leading = { ChiefText("✦", ChiefType.uiStrong, Chief.colors.accentText) },
                            trailing = { ChiefText("→", ChiefType.small, Chief.colors.textMuted) },
                            titleStyle = ChiefType.uiStrong,
                            titleLines = 1,
                            onClick = onFollow ?: onRegistry,
                        )
                    } else {
                        ManageRow(
                            title = "Search the MCP Registry",
                            subtitle = "Public servers for “$asked”",
                            leading = { ChiefText("⌕", ChiefType.uiStrong, Chief.colors.textSecondary) },
                            trailing = { ChiefText("→", ChiefType.small, Chief.colors.textMuted) },
                            titleStyle = ChiefType.uiStrong,
                            titleLines = 1,
                            onClick = onRegistry,
                        )
                    }
                }
            } else {
                // Same connected-first stable ordering as the catalog.
                val ranked = matching.filter(::connected) + matching.filterNot(::connected)
                ManageList(ranked, { it.id }) { item -> ServiceRow(item) { onChoose(item) } }
            }
        }
    }
}

@Composable
private fun ServiceRow(
    service: CatalogService,
    onClick: () -> Unit,
) {
    val colors = Chief.colors
    // Decides both the trailing label and its colour: held services read "Add another" in
    // secondary colour, others read "Connect" in the accent colour.
    val held = connected(service)
    ManageRow(
        title = service.title,
        subtitle = serviceLine(service),
        leading = { KeyGlyph(KeyMark.of(service.mark), 32.dp) },
        trailing = {
            ChiefText(
                if (held) "Add another" else "Connect",
                ChiefType.small,
                if (held) colors.textSecondary else colors.accentText,
                maxLines = 1,
            )
        },
        titleStyle = ChiefType.uiStrong,
        titleLines = 1,
        onClick = onClick,
    )
}

/** A service counts as connected once it holds a key or an account. */
private fun connected(service: CatalogService): Boolean = service.held > 0 || service.accounts.isNotEmpty()

/** A line under any name in the list, only when there is one worth saying. */
internal fun serviceLine(service: CatalogService): String? {
    // Examples: accounts [a, b, c] give "Connected as a and 2 more"; no accounts with held 2 gives
    // "Connected"; otherwise the summary, with a blank or missing summary giving null.
    val first = service.accounts.firstOrNull()
    val kept =
        when {
            first != null ->
                "Connected as $first" +
                    if (service.accounts.size > 1) " and ${service.accounts.size - 1} more" else ""
            service.held > 0 -> "Connected"
            else -> service.summary?.takeIf { it.isNotBlank() }
        }
    // The contract check states the result is either null or a line with words.
    check(ContractKind.POSTCONDITION, kept == null || kept.isNotBlank()) { "a line with words, or none" }
    return kept
}

// ---------- the server form ----------

/** A server found in the MCP Registry; says who runs it when it needs no sign-in. */
@Composable
private fun ServerRow(
    server: FoundServer,
    busy: Boolean,
    onClick: () -> Unit,
) {
    val colors = Chief.colors
    Row(
        Modifier.fillMaxWidth().padding(Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(server.title ?: server.url, ChiefType.uiStrong, colors.text)
            ChiefText(server.description ?: server.url, ChiefType.small, colors.textSecondary, maxLines = 2)
            // The host line is shown only for servers with no sign-in, and only when runBy finds a
            // host.
            if (server.signIn == null) {
                val host = runBy(server.url)
                if (host != null) {
                    ChiefText("Run by $host, from the MCP Registry", ChiefType.small, colors.textMuted)
                }
            }
        }
        // busy is true while the model is working, which disables Connect.
        ChiefButton(onClick, ButtonKind.SECONDARY, true, enabled = !busy) { ButtonText("Connect") }
    }
}

/** The host of a server's address, or null when it has none. */
private fun runBy(url: String): String? =
    try {
        URI(url).host?.takeIf { it.isNotEmpty() }
    } catch (e: URISyntaxException) {
        null
    }

@Composable
private fun ServerSignIn(form: ServerForm) {
    val colors = Chief.colors
    KeyField("Name (optional)", "Linear", form.name, { form.name = it.take(80) })
    ChiefText("How Chief signs in", ChiefType.uiStrong.at(14f), colors.text)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
        // Each first value is the string stored in form.auth; the button matching it is drawn
        // PRIMARY and marked selected for accessibility services.
        for ((method, word) in listOf("auto" to "Find out", "none" to "None", "bearer" to "A token", "headers" to "A header")) {
            ChiefButton(
                { form.auth = method },
                if (form.auth == method) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
                true,
                modifier = Modifier.semantics { selected = form.auth == method },
            ) { ButtonText(word) }
        }
    }
    // Only "bearer" and "headers" have extra fields; switching mode hides the other fields but
    // leaves their values in the form.
    when (form.auth) {
        "bearer" ->
            KeyField("The token", "Pasted, never shown again", form.token, { form.token = it.take(5000) }, secret = true)
        "headers" -> {
            KeyField("Header", "X-API-Key", form.headerName, { form.headerName = it.take(200) })
            KeyField(
                "Its value",
                "Pasted, never shown again",
                form.headerValue,
                { form.headerValue = it.take(5000) },
                secret = true,
            )
        }
    }
    // Toggles the advanced fields; hiding them does not clear what was typed.
    ChiefButton({ form.more = !form.more }, ButtonKind.QUIET, true) {
        ButtonText(if (form.more) "Less" else "An OAuth client, or a key its tools take")
    }
    if (form.more) {
        KeyField("OAuth client ID", "From the app you made at the service", form.clientId, { form.clientId = it.take(500) })
        KeyField(
            "Client secret",
            "Pasted, never shown again",
            form.clientSecret,
            { form.clientSecret = it.take(1000) },
            secret = true,
        )
        KeyField("Scopes", "read write", form.scope, { form.scope = it.take(1000) })
        KeyField("A key its tools take: its name", "apiKey", form.argumentName, { form.argumentName = it.take(200) })
        KeyField(
            "Its value",
            "Pasted, never shown again",
            form.argumentValue,
            { form.argumentValue = it.take(5000) },
            secret = true,
        )
    }
}

/** Opens what a step handed back in Chief's browser, then closes the sheet. */
internal fun keyCatalogueFinish(browser: KeysBrowser, done: () -> Unit, url: String, title: String) {
    // The browser is opened before done runs, so the URL is handed over before the sheet is
    // dismissed.
    browser.open(url, title)
    done()
}
