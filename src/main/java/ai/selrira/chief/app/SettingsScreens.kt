/*
 * Hosts the settings area. SettingsScreen keeps the open page in saved state and routes between
 * the index, SettingsMain, and the sub-pages, each drawn inside SubPage with its own back action.
 * It also builds the models the pages share (a NotificationChoices, an AccountModel and an
 * OrgsModel), remembered per session so they last across page switches. A pending model.settingsAt
 * is consumed once, and it picks either a page or an anchor; the index scrolls to that anchor
 * after its account parts and notification read have finished. Diagnostics, Server, About and
 * Licences are the remaining screens; Server and Licences return to About rather than to the
 * index.
 */
package ai.selrira.chief.app

import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ManageChevron
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.client.JourneyReporter
import ai.selrira.chief.client.places.AccountPageApi
import ai.selrira.chief.contract.pre
import ai.selrira.chief.diagnostics.FailureReports
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.account.AccountModel
import ai.selrira.chief.places.account.AccountPart
import ai.selrira.chief.places.account.AccountReads
import ai.selrira.chief.places.account.DataSection
import ai.selrira.chief.places.account.DeleteSection
import ai.selrira.chief.places.account.DevicesSection
import ai.selrira.chief.places.account.LearningSection
import ai.selrira.chief.places.account.OrgOnePage
import ai.selrira.chief.places.account.OrganizationsPage
import ai.selrira.chief.places.account.OrgsModel
import ai.selrira.chief.places.account.PrivacySection
import ai.selrira.chief.places.account.WhoFindsYouSection
import ai.selrira.chief.places.account.YouSection
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.session.SettingsStore
import ai.selrira.chief.shell.ShellPerson
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageLink
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val diagnosticScreenLabel: @Composable () -> Unit = { DiagnosticsScreen() }

private val settingsResumePauseAction: @Composable RowScope.() -> Unit = {
    ButtonText("Resume")
}

private val settingsPausedStatePill: @Composable ColumnScope.() -> Unit = {
    StatePill(text = "Paused", tone = PillTone.WAITING)
}

private val settingsConnectionNavigationMarker: @Composable () -> Unit = {
    ManageChevron()
}

private val settingsNotificationsNavigationMarker: @Composable () -> Unit = {
    ManageChevron()
}

private val settingsNotificationContentNavigationMarker: @Composable () -> Unit = {
    ManageChevron()
}

private val settingsQuietHoursNavigationMarker: @Composable () -> Unit = {
    ManageChevron()
}

private val settingsReportProblemButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Report a problem")
}

private val settingsCopyDetailsButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Copy details")
}

private val settingsCopyButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonText("Copy")
}

private val settingsAppVersionDetail: @Composable () -> Unit = {
    ManageRow(
        title = "Chief for Android 0.1.12935",
    )
}

private val settingsAppVersionNavigationMarker: @Composable () -> Unit = {
    ManageChevron()
}

// Renders the given row as is.
private val settingsOpenSourceRows: @Composable (@Composable () -> Unit) -> Unit = { licenseRow ->
    licenseRow()
}

/** One card of settings: a heading with at most a link on its right, then
 *  one to five rows. */
@Composable
fun SettingsCard(
    title: String,
    vararg rows: @Composable () -> Unit,
    link: String? = null,
    modifier: Modifier = Modifier,
    follow: () -> Unit = {},
) {
    // Callers pass one to five row lambdas. SettingsMain's notification card, for example, builds
    // between two and four of them at run time.
    pre(rows.size in 1..5) { "an area holds one to five rows" }
    Box(modifier) {
        // The link is drawn among the section's actions only when one is given, and follow is what
        // it runs.
        ManageSection(
            title,
            actions = { if (link != null) ManageLink(link, onClick = follow) },
        ) {
            ManageList(rows.toList()) { row -> row() }
        }
    }
}

/** A settings sub-page: the page title, a back control, and the group's rows
 *  below, scrolling under the title bar. */
@Composable
fun SubPage(title: String, back: () -> Unit, subtitle: String? = null, content: @Composable () -> Unit) {
    pre(title.isNotEmpty()) { "a page has a title" }
    val c = Chief.colors
    // System back and the on-screen back control both call the same back action.
    BackHandler(onBack = back)
    // imePadding on the whole page keeps the scrolling content above the keyboard.
    Column(
        Modifier.fillMaxSize().background(c.bg).statusBarsPadding().imePadding()
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = Tokens.Space.s1),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(Tokens.Size.target)
                    .clickable(role = Role.Button, onClick = back)
                    .semantics { contentDescription = "Back" },
                contentAlignment = Alignment.Center,
            ) { ChiefIconView(ChiefIcon.BACK, c.textSecondary) }
            Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                ChiefText(title, ChiefType.subheading, color = c.text, modifier = Modifier.semantics { heading() })
                if (subtitle != null) ChiefText(subtitle, ChiefType.small, color = c.textSecondary, maxLines = 1)
            }
        }
        Box(Modifier.fillMaxWidth().height(Tokens.Border.hairline).background(c.line))
        // Only this content scrolls; the title row and the hairline above it stay in place.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(Tokens.Space.s5),
        ) { content() }
    }
}

/**
 * Sends a problem report and shows how it stands, and lists the recent
 * attempts recorded on this device with their request ids.
 */
@Composable
fun DiagnosticsScreen() {
    val c = Chief.colors
    val clipboard = LocalClipboardManager.current
    // Read once, when the screen enters composition; attempts made while it is open are not added
    // to this list.
    val recent = remember { JourneyReporter.recent() }
    val zone = ZoneId.systemDefault()
    val scope = rememberCoroutineScope()
    // Saved across recreation, so a report sent here remains the one shown and keeps the send
    // button disabled.
    var reportId by rememberSaveable { mutableStateOf<String?>(null) }
    var previous by remember { mutableStateOf<String?>(null) }
    var receipt by remember { mutableStateOf<FailureReports.ProblemStatus?>(null) }
    var sending by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    // A report saved on an earlier visit is shown until a new one is sent.
    LaunchedEffect(Unit) {
        // The last report saved on the device is looked up on the IO dispatcher; it is shown only
        // while this screen has not sent its own.
        previous = withContext(Dispatchers.IO) { FailureReports.latestId() }
    }
    val showing = reportId ?: previous
    // Re-observe while the report is held, so the words follow its receipt.
    LaunchedEffect(showing) {
        if (showing == null) return@LaunchedEffect
        while (true) {
            // Polled once a second on the IO dispatcher. When showing changes, the effect restarts
            // the loop for the new id; it also stops when the screen leaves.
            val status = withContext(Dispatchers.IO) { FailureReports.status(showing) }
            receipt = status
            // Only a held report can still change; anything else is final.
            if (status != FailureReports.ProblemStatus.QUEUED) break
            delay(1000)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5)) {
        ChiefButton(
            {
                // sending disables the button at once, before the write starts.
                sending = true
                scope.launch {
                    // runCatching turns any exception from the write into null, which shows the
                    // failure line. A successful id becomes the report shown.
                    val id = withContext(Dispatchers.IO) { runCatching { FailureReports.write() }.getOrNull() }
                    if (id == null) failed = true else { failed = false; reportId = id }
                    sending = false
                }
            },
            ButtonKind.SECONDARY,
            true,
            enabled = !sending && reportId == null,
        ) { ChiefText("Send a problem report", ChiefType.uiStrong, color = c.text) }
        // A failed save takes precedence over the status line. The status appears only once both
        // an id and its first status are known.
        if (failed) {
            ChiefText("Chief couldn\u2019t save the report.", ChiefType.small, color = c.textSecondary)
        } else if (showing != null && receipt != null) {
            ChiefText(
                "${receipt?.words}\nReport ID: $showing",
                ChiefType.small,
                color = c.textSecondary,
            )
        }
        ChiefButton(
            {
                scope.launch {
                    // The summary is built on the IO dispatcher, then placed on the clipboard once
                    // the call returns.
                    val summary = withContext(Dispatchers.IO) { JourneyReporter.summary() }
                    clipboard.setText(AnnotatedString(summary))
                }
            },
            ButtonKind.SECONDARY,
            true,
        ) { ChiefText("Copy attempt summary", ChiefType.uiStrong, color = c.text) }
        if (recent.isEmpty()) {
            ChiefText("No attempts yet on this device.", ChiefType.body, color = c.text)
        } else {
            Column(Modifier.fillMaxWidth().chiefCard(c).padding(Tokens.Space.s4)) {
                // Each row shows the journey, its outcome and its time in the device zone, plus
                // the request id with a button that copies just that id.
                recent.forEach { attempt ->
                    ManageRow(
                        attempt.journey,
                        "${attempt.outcome} \u00b7 ${DiagnosticsWords.at(attempt.at, zone)}",
                        trailing = {
                            ChiefButton(
                                { clipboard.setText(AnnotatedString(attempt.requestId)) },
                                ButtonKind.SECONDARY,
                                true,
                            ) { ChiefText("Copy", ChiefType.uiStrong, color = c.text) }
                        },
                        lines = {
                            ChiefText(
                                attempt.requestId,
                                ChiefType.mono.at(11.5f),
                                color = c.textSecondary,
                            )
                        },
                    )
                }
            }
        }
    }
}

/** A tinted box with an icon and one short line. */
@Composable
private fun Note(text: String, color: Color, soft: Color, icon: ChiefIcon) {
    pre(text.isNotEmpty()) { "a note has words" }
    Row(
        Modifier
            .fillMaxWidth()
            .background(soft, RoundedCornerShape(Tokens.Radius.md))
            .padding(Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        ChiefIconView(icon, color, 18.dp)
        ChiefText(text, ChiefType.small, color = Chief.colors.text, modifier = Modifier.weight(1f))
    }
}

@Composable
fun ServerScreen(model: ChiefAppModel, back: () -> Unit) {
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    // Starts from the current origin. After a successful check it is replaced with the parsed
    // server's origin, so the field shows the form that was saved.
    var raw by remember { mutableStateOf(model.server.origin) }
    // A message paired with whether the check succeeded. It is cleared whenever the field is
    // edited or a new check starts.
    var result by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var probing by remember { mutableStateOf(false) }
    // Does nothing when the text does not parse; the button is disabled in that case as well.
    val save = {
        ChiefServer.parse(raw)?.let { server ->
            result = null
            probing = true
            scope.launch {
                // The returned pair supplies both the words to show and whether the server was
                // taken; probing clears only after it arrives.
                val outcome = model.useServer(server)
                result = outcome
                if (outcome.second) raw = server.origin
                probing = false
            }
        }
    }
    SubPage("Server", back) {
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5)) {
            // The warning is based on model.server, the saved server, not on the text being
            // edited.
            SettingsStore.loopbackWarning(model.server)?.let {
                Note(it, c.warning, c.warningSoft, ChiefIcon.ALERT)
            }
            Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2)) {
                ChiefText("Server", ChiefType.uiStrong.at(14f), color = c.text)
                ChiefField(
                    value = raw,
                    onValueChange = { raw = it; result = null },
                    placeholder = "service.example",
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Done,
                    ),
                    singleLine = true,
                    style = ChiefType.body,
                )
                ChiefText(
                    "Chief's own is service.example. For a Mac on your network, use its address and port. Changing it signs you out here.",
                    ChiefType.small,
                    color = c.textSecondary,
                )
            }
            // Checking the connection and saving are one action.
            ChiefButton(
                { save() },
                ButtonKind.PRIMARY,
                fullWidth = true,
                enabled = !probing && ChiefServer.parse(raw) != null,
            ) { ChiefText(if (probing) "Checking\u2026" else "Check and save", ChiefType.uiStrong, color = c.text) }
            // Success and failure use the same Note, told apart only by colour and icon.
            result?.let { (message, ok) ->
                if (ok) {
                    Note(message, c.success, c.successSoft, ChiefIcon.CHECK)
                } else {
                    Note(message, c.danger, c.dangerSoft, ChiefIcon.ALERT)
                }
            }
        }
    }
}

/** The settings index and the stack of sub-pages reached from it. */
@Composable
fun SettingsScreen(
    model: ChiefAppModel,
    back: () -> Unit,
    licences: () -> List<Pair<String, String>>,
    signInComputer: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val api = model.session.places
    // Remembered per session, so every page uses one NotificationChoices and its loaded state; a
    // new session builds a new one.
    val notifications = remember(model.session) { NotificationChoices(api.notifications) }
    // Rebuilt when either the session or model.sync changes. The provider returns the api captured
    // when the model was built.
    val account = remember(model.session, model.sync) {
        AccountModel(AccountPageApi(api.tools), api.sameDomain, api.server).apply {
            sync = model.sync
            chiefApiProvider = { api }
        }
    }
    // The two lambdas read the account's organizations from the service and from model.orgs
    // respectively.
    val orgsPage = remember(model.session) {
        OrgsModel(
            AccountPageApi(api.tools),
            { api.account.orgs() },
            { model.orgs.read() },
        )
    }
    // An anchor name for the index to scroll to; it is cleared once SettingsMain has scrolled.
    var at by rememberSaveable { mutableStateOf<String?>(null) }
    var page by rememberSaveable { mutableStateOf(SettingsPage.MAIN) }
    var orgOpen by rememberSaveable { mutableStateOf<String?>(null) }
    // Whether the organizations page should start on creating a new organization. A new-org
    // request sets it, and that page's back action resets it.
    var toNewOrg by rememberSaveable { mutableStateOf(false) }

    // A request to open settings at a given place is taken once, then cleared.
    LaunchedEffect(model.settingsAt) {
        // Clearing the request changes this effect's key, so the effect runs once more and stops
        // at the null check instead of acting twice.
        val target = model.settingsAt ?: return@LaunchedEffect
        model.settingsAt = null
        // Known names choose a page. Any other text is kept as an anchor for the index, which
        // SettingsAnchor.of turns into a section.
        when (target) {
            "notification-settings" -> page = SettingsPage.NOTIFICATIONS
            "diagnostics" -> page = SettingsPage.DIAGNOSTICS
            "org", "new-org" -> {
                page = SettingsPage.ORG
                orgOpen = null
                toNewOrg = target == "new-org"
            }
            else -> {
                page = SettingsPage.MAIN
                at = target
            }
        }
    }
    val toMain = { page = SettingsPage.MAIN }
    // The actions handed to the index: opening your Chief with an optional path, the computer
    // sign-in, and sign-out launched in this screen's scope.
    val links = SettingsLinks(
        { chief -> if (chief != null) model.openYourChief(chief) else model.openYourChief() },
        signInComputer,
        { scope.launch { model.signOut() } },
    )
    when (page) {
        SettingsPage.MAIN -> {
            // The name of the first personal organization, or null when model.orgs lists none.
            val personal = model.orgs.orgs.firstOrNull { it.personal }?.name
            SettingsMain(
                api,
                model.chat,
                model.person,
                personal,
                account,
                notifications,
                SettingsAnchor.of(at),
                { at = null },
                links,
                back,
            ) { page = it }
        }
        SettingsPage.ORG -> {
            val open = orgOpen
            // With no organization open, the list is shown; choosing an organization stores its
            // id, and that switches to the organization's own page.
            if (open == null) {
                SubPage("Organizations", { toNewOrg = false; toMain() }) {
                    OrganizationsPage(orgsPage, toNewOrg, { orgOpen = it.id })
                }
            } else {
                // Closing calls orgsPage.close before clearing the id. The same action serves both
                // the back control and the page's own close.
                val closeOrg = { orgsPage.close(); orgOpen = null }
                SubPage("Organizations", closeOrg) {
                    OrgOnePage(orgsPage, open, closeOrg) { org, place -> model.openNarrowed(org, place) }
                }
            }
        }
        // Wraps NotificationsSection in a card and passes it the same NotificationChoices the
        // index reads.
        SettingsPage.NOTIFICATIONS -> SubPage("Notifications", toMain) {
            Column(Modifier.fillMaxWidth().chiefCard(Chief.colors).padding(Tokens.Space.s4)) {
                NotificationsSection(notifications)
            }
        }
        SettingsPage.GEMINI -> GeminiScreen(model.server, toMain)
        SettingsPage.ABOUT -> AboutScreen(
            model,
            toMain,
            { page = SettingsPage.SERVER },
            { page = SettingsPage.LICENCES },
        )
        // Server and Licences sit under About, so their back actions return there rather than to
        // the index.
        SettingsPage.SERVER -> ServerScreen(model) { page = SettingsPage.ABOUT }
        // licences() is called every time this page composes.
        SettingsPage.LICENCES -> LicencesScreen(licences()) { page = SettingsPage.ABOUT }
        SettingsPage.DIAGNOSTICS -> SubPage("Diagnostics", toMain) { DiagnosticsScreen() }
    }
}

/** The settings index: account sections, notification and Chief cards, and
 *  the links at its foot. Scrolls to [anchor] once everything has been read. */
@Composable
fun SettingsMain(
    api: ChiefApi,
    chat: ChatModel,
    person: ShellPerson?,
    org: String?,
    account: AccountModel,
    notifications: NotificationChoices,
    anchor: SettingsAnchor?,
    scrolled: () -> Unit,
    links: SettingsLinks,
    back: () -> Unit,
    open: (SettingsPage) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The two loads are launched as separate children, so neither waits for the other. The
    // directory is loaded only when it has no arrangement yet.
    LaunchedEffect(api) {
        launch { notifications.refresh() }
        if (chat.directory?.arrangement == null) launch { chat.loadDirectory() }
    }
    // One requester per SettingsAnchor entry, kept for the life of the index; anchored attaches
    // the matching requester to a section's modifier.
    val anchors = remember { SettingsAnchor.entries.associateWith { BringIntoViewRequester() } }
    // True once none of the six account parts is still Loading and the notification read has
    // ended, whether with preferences or with a failure.
    val read = listOf<AccountPart<*>>(
        account.me,
        account.showsCode,
        account.learning,
        account.mayAdd,
        account.findMe,
        account.devices,
    ).none { it is AccountPart.Loading } && (notifications.preferences != null || notifications.failure != null)
    // Scroll only once the page has its final height.
    LaunchedEffect(anchor, read) {
        // While anything is loading, the effect returns and runs again when read turns true.
        // scrolled then clears the anchor, so the scroll happens once.
        if (anchor == null || !read) return@LaunchedEffect
        anchors.getValue(anchor).bringIntoView()
        scrolled()
    }
    val anchored = { a: SettingsAnchor -> Modifier.bringIntoViewRequester(anchors.getValue(a)) }
    SubPage("Settings", back, person?.email) {
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5)) {
            AccountReads(account, links.signOut)
            YouSection(account, person?.email, org, { open(SettingsPage.ORG) }, anchored(SettingsAnchor.YOU))
            val preferences = notifications.preferences
            val zone = ZoneId.systemDefault()
            // Builds between two and four rows: Paused only while a pause is running, Pause only
            // once preferences have loaded, and the other two always. That stays within the one to
            // five rows SettingsCard accepts.
            val noticeRows = buildList<@Composable () -> Unit> {
                // The end instant is kept only when preferences.paused is true at this moment, so
                // a pause that has ended shows no row.
                val pausedUntil = preferences?.pausedUntilInstant?.takeIf { preferences.paused(Instant.now()) }
                if (pausedUntil != null) {
                    add {
                        ManageRow(
                            "Paused",
                            "Until ${DiagnosticsWords.at(pausedUntil, zone)}",
                            trailing = {
                                ManageLink("Resume", onClick = { scope.launch { notifications.resume() } })
                            },
                        )
                    }
                }
                add {
                    ManageRow(
                        "On this phone",
                        if (preferences == null) "Loading\u2026" else "Set per kind of message",
                        trailing = { ManageLink("Choose \u203a", onClick = { open(SettingsPage.NOTIFICATIONS) }) },
                    )
                }
                if (preferences != null) {
                    add {
                        ManageRow(
                            "Pause",
                            "Quiet everything for a while",
                            trailing = {
                                ManageLink("Pause", onClick = { scope.launch { notifications.pause() } })
                            },
                        )
                    }
                }
                add {
                    ManageRow(
                        "Not arriving?",
                        "See recent attempts",
                        trailing = { ManageLink("Diagnostics \u203a", onClick = { open(SettingsPage.DIAGNOSTICS) }) },
                    )
                }
            }
            SettingsCard(
                "Notifications",
                *noticeRows.toTypedArray(),
                link = "All notification settings \u203a",
                modifier = anchored(SettingsAnchor.NOTIFICATIONS),
                follow = { open(SettingsPage.NOTIFICATIONS) },
            )
            SettingsCard(
                "Your Chief",
                {
                    ManageRow(
                        "Open your Chief",
                        "On the web",
                        trailing = { ManageLink("Open \u203a", onClick = { links.openYourChief(null) }) },
                    )
                },
                {
                    ManageRow(
                        "Agent settings",
                        "How your agents consult each other and where they appear",
                        trailing = { ManageChevron() },
                        onClick = { links.openYourChief("/agents/settings") },
                    )
                },
                {
                    ManageRow(
                        "Voice assistants",
                        "Gemini",
                        trailing = { ManageLink("Set up \u203a", onClick = { open(SettingsPage.GEMINI) }) },
                    )
                },
                modifier = anchored(SettingsAnchor.YOUR_CHIEF),
            )
            // The privacy section receives a web address built from the server origin plus a fixed
            // path.
            PrivacySection(account, api.server.origin + "/advanced/proxies", anchored(SettingsAnchor.PRIVACY))
            LearningSection(account, anchored(SettingsAnchor.LEARNING))
            WhoFindsYouSection(account, anchored(SettingsAnchor.SPACES))
            // The devices section receives the computer sign-in action that SettingsScreen was
            // given.
            DevicesSection(account, links.signInComputer, anchored(SettingsAnchor.DEVICES))
            DataSection(account, anchored(SettingsAnchor.DATA))
            DeleteSection(account, person?.email, anchored(SettingsAnchor.DELETE))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s5),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ManageLink("Diagnostics \u203a", onClick = { open(SettingsPage.DIAGNOSTICS) })
                ManageLink("About \u203a", onClick = { open(SettingsPage.ABOUT) })
                ManageLink("Sign out", onClick = { links.signOut() })
            }
        }
    }
}

@Composable
private fun AboutScreen(
    model: ChiefAppModel,
    back: () -> Unit,
    chooseServer: () -> Unit,
    licences: () -> Unit,
) {
    val c = Chief.colors
    SubPage("About", back) {
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5)) {
            SettingsCard(
                "Chief",
                { ManageRow("App", "Chief for Android") },
                {
                    // The server row adds the loopback warning beneath it whenever
                    // SettingsStore.loopbackWarning returns one.
                    ManageRow(
                        "Server",
                        model.server.origin,
                        trailing = { ManageLink("Change \u203a", onClick = chooseServer) },
                        lines = {
                            SettingsStore.loopbackWarning(model.server)?.let {
                                ChiefText(it, ChiefType.small, color = c.warning)
                            }
                        },
                    )
                },
            )
            SettingsCard(
                "Licences",
                {
                    ManageRow(
                        "Open-source licences",
                        "What Chief is built from",
                        trailing = { ManageLink("View \u203a", onClick = licences) },
                    )
                },
            )
        }
    }
}

@Composable
fun LicencesScreen(texts: List<Pair<String, String>>, back: () -> Unit) {
    val c = Chief.colors
    SubPage("Licences", back) {
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s5)) {
            // Each entry is drawn in list order: the name, then its text in a small monospace
            // style.
            for ((name, words) in texts) {
                ChiefText(name, ChiefType.uiStrong, color = c.text)
                ChiefText(words, ChiefType.mono.at(11.5f), color = c.textSecondary)
            }
        }
    }
}
