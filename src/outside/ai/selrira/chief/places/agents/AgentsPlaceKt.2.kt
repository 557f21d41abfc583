/*
 * Renders the scrollable body of the agents place from an AgentsOverview snapshot plus the live
 * AgentsModel. Warnings and the paused note come first, then the attention band, whose actions
 * call ChiefApi on a remembered coroutine scope and then either refresh the model, open a confirm
 * dialog through model.confirm, or post a notice. The model's systems, jobs and computers decide
 * between an empty panel with ways to start and a single "Your agents" list. That list merges
 * owned jobs with standing system agents. The apps section and an optional rename sheet close the
 * screen.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentsOverview
import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.client.places.SystemKey
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.manage.AskChiefBar
import ai.selrira.chief.places.manage.ManageWords
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefCard
import ai.selrira.chief.theme.ChiefGap
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageEmptyPanel
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.NeedsYou
import ai.selrira.chief.theme.StartWay
import ai.selrira.chief.theme.WaysToStart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Draws every section in a fixed order, so its call order is the visual order of the screen. It
 * holds one piece of local state, the rename target; everything else is read from overview and
 * model on each recomposition.
 */
@Composable
fun Sections(
    overview: AgentsOverview,
    model: AgentsModel,
    api: ChiefApi,
    links: AgentsLinks,
) {
    // Theme colours, used below only by the list header text and the placeholder card.
    val c = Chief.colors
    // Coroutines launched here are tied to this composition, so API work started from a tap is
    // cancelled if the place leaves the screen.
    val scope = rememberCoroutineScope()

    // The system agent whose rename sheet is open, or null when no sheet is shown.
    // SystemAgentRow's onRename sets it and the sheet's onDismiss clears it.
    val renaming = remember { mutableStateOf<Pair<SystemKey, SystemAgent>?>(null) }

    // Gaps in what Chief could see, then whether every standing agent is paused.
    overview.gaps.forEach { gap ->
        AgentsNote(AgentsNoteTone.WARN, PlaceIcon.of(ChiefIcon.ALERT), gap)
    }
    // With no pausedUntilDate the pause is open-ended, so the wording tells the user to resume by
    // hand instead of naming a time.
    if (overview.pausedAll) {
        val until = model.fleet?.pausedUntilDate
        AgentsNote(
            AgentsNoteTone.QUIET,
            PlaceIcon.PAUSE,
            if (until == null) "Your standing agents are paused, until you resume them."
            else "Your standing agents are paused until ${AgentsWords.time(until)}.",
        )
    }

    // The attention band: each item's action runs on the scope, and a failure
    // becomes a notice.
    val uriHandler = LocalUriHandler.current
    // Each attention item becomes a NeedsYou row; tapping it runs the item's AgentsAct in a fresh
    // coroutine.
    overview.attention.forEach { a ->
        NeedsYou(a.words, a.detail, a.action) {
            scope.launch {
                // A single runCatching covers the whole when, so an exception from any branch,
                // including from model.refresh, ends up as one notice built by AgentWords.failure.
                runCatching {
                    when (val choice = a.act) {
                        AgentsAct.Resume -> {
                            // Resume and then refresh. If resumeAgents throws, the refresh is
                            // skipped and only the failure notice appears.
                            api.resumeAgents()
                            model.refresh()
                        }
                        is AgentsAct.Open -> {
                            // Only https URLs are opened; any other URL does nothing. The inner
                            // runCatching absorbs an openUri failure, so it never reaches the
                            // outer failure notice.
                            if (choice.url.startsWith("https://")) {
                                runCatching { uriHandler.openUri(choice.url) }
                            }
                        }
                        is AgentsAct.StopJob -> {
                            // The checked stop call answers three ways. Done refreshes. Ask opens
                            // a confirm dialog whose onConfirm retries with force = true and the
                            // sudo value s handed in by the dialog. Across only posts a notice.
                            when (
                                val answer = api.stopJobChecked(choice.slug, choice.force)
                            ) {
                                is StopAnswer.Done -> model.refresh()
                                is StopAnswer.Ask -> model.confirm(
                                    AgentConfirm.Asking(
                                        title = "Stop ${choice.title}? ",
                                        words = "The job's agent is running. Stopping it now can " +
                                            "lose what it was part way through, work the job has " +
                                            "already kept isn't touched.",
                                        confirmLabel = "Stop it anyway",
                                        onConfirm = { s ->
                                            api.stopJob(choice.slug, force = true, sudo = s)
                                            model.refresh()
                                        },
                                    ),
                                )
                                is StopAnswer.Across ->
                                    model.notice("That job is on another computer.")
                            }
                        }
                        is AgentsAct.StopPackage -> {
                            // An optional wording from the action. When it is present it becomes
                            // the dialog text; when it is null a default warning is used. Both
                            // dialogs retry the stop with force = true and the same expected
                            // value.
                            val ask = choice.ask
                            when (
                                val answer = api.stopAppChecked(
                                    choice.pkg, choice.force, choice.expected,
                                )
                            ) {
                                is StopAnswer.Done -> model.refresh()
                                is StopAnswer.Ask -> model.confirm(
                                    ask?.let { word ->
                                        AgentConfirm.Asking(
                                            title = "Stop ${choice.title}? ",
                                            words = word,
                                            confirmLabel = "Stop it anyway",
                                            onConfirm = { s ->
                                                api.stopApp(
                                                    choice.pkg, force = true,
                                                    expected = choice.expected, sudo = s,
                                                )
                                                model.refresh()
                                            },
                                        )
                                    } ?: AgentConfirm.Asking(
                                        title = "Stop ${choice.title}? ",
                                        words = "This stops the app and its agents, work they " +
                                            "were part way through can be lost. Work they had " +
                                            "already finished isn't touched.",
                                        confirmLabel = "Stop it anyway",
                                        onConfirm = { s ->
                                            api.stopApp(
                                                choice.pkg, force = true,
                                                expected = choice.expected, sudo = s,
                                            )
                                            model.refresh()
                                        },
                                    ),
                                )
                                is StopAnswer.Across -> model.notice(
                                    "That app belongs to another project.",
                                )
                            }
                        }
                        is AgentsAct.Forget -> {
                            // Forgetting changes only local model state: no API call and no
                            // refresh. The notice tells the user to log in again from that path to
                            // regain control.
                            model.forget(choice.path, choice.host, choice.port)
                            model.notice(
                                "Chief has let that one go. Log in from " +
                                    choice.path + " to manage it from here.",
                            )
                        }
                        is AgentsAct.Retire -> {
                            // Retiring never calls a checked variant first; it always asks. The
                            // onConfirm ignores the dialog's parameter and shuts the session down
                            // with force = true.
                            model.confirm(
                                AgentConfirm.Asking(
                                    title = "Shut ${choice.title} down? ",
                                    words = "That is the agent host itself, shutting it down " +
                                        "shuts every agent on this host with it. Run it by hand, " +
                                        "on the computer itself, to bring it back; the jobs " +
                                        "themselves don't remember having been stopped.",
                                    confirmLabel = "Shut it down",
                                    onConfirm = {
                                        api.retireSession(choice.id, force = true)
                                        model.refresh()
                                    },
                                ),
                            )
                        }
                    }
                }.onFailure { model.notice(AgentWords.failure(it)) }
            }
        }
    }

    // The ask bar, then the systems Chief found.
    AskChiefBar(ManageWords.AGENTS_ASK)
    // Found systems are shown before the user's chief section, so they still appear on the empty
    // screen.
    SystemsFound(model)

    // Your chief, when there is one.
    overview.yourChief?.let { ChiefSection(it, model) }

    // Empty means no computers, no jobs, and either no systems list yet or every system set aside
    // or already found. For example, an empty systems list counts as empty, because all on an
    // empty list is true. One system with setAside = false and found = false makes it non-empty.
    val noneOpen = overview.computers.isEmpty() && overview.jobs.isEmpty() &&
        (model.systems == null || model.systems!!.all { it.setAside || it.found })
    if (noneOpen) {
        // Nothing yet: the empty panel, then the ways to start.
        val empty = Place.AGENTS.empty
        // The empty panel's primary button is a shortcut to the same AddJob route that
        // AddWay.NEW_AGENT pushes below.
        ManageEmptyPanel(empty.title, empty.message) {
            ChiefButton(
                { model.push(AgentsRoute.AddJob()) },
                ButtonKind.PRIMARY,
                true,
            ) {
                ChiefText("Start an agent")
            }
        }
        // One StartWay tile per entry in addWays; the when over AddWay maps each entry to its
        // route.
        WaysToStart(addWays.map { way ->
            StartWay(way.icon, way.title, way.words) {
                when (way) {
                    AddWay.NEW_AGENT -> model.push(AgentsRoute.AddJob())
                    AddWay.SCRATCHPAD -> {
                        // The scratchpad is started before its route is pushed, so the screen
                        // opens on a session that already exists.
                        model.startScratchpad()
                        model.push(AgentsRoute.Scratchpad)
                    }
                    AddWay.WEBSITE -> model.push(AgentsRoute.AddSite)
                    AddWay.MOBILE -> model.push(AgentsRoute.AddMobile)
                }
            }
        })
    }

    // System notes render in both the empty and the non-empty layouts, between the start tiles and
    // the agents list.
    SystemsNotes(model)
    if (!noneOpen) {
        // Your own jobs, less the held ones, and the standing system agents, as one list.
        val owned = overview.jobs.filter { !model.holds.hides(it.ref) }
        // Pairs of system key and agent. The key drives the row's identity and busy flag; the
        // agent (second) feeds the active count.
        val standing = model.systemAgentsListed()
        // Jobs come first, then standing system agents, in one list so ManageList can key and
        // order them together.
        val yourAgents: List<YourAgent> =
            owned.map { YourAgent.Job(it) } + standing.map { YourAgent.System(it.first, it.second) }
        // The active count is taken over the same filtered jobs that are listed, so held jobs do
        // not raise the header count.
        val active = AgentsCards.active(
            owned,
            standing.map { it.second },
        )
        ManageSection(
            "Your agents",
            header = {
                if (yourAgents.isNotEmpty()) {
                    // The header shows the active-count line only when there is at least one item,
                    // which matches the placeholder branch below.
                    ChiefText(AgentsListWords.active(active), ChiefType.small, c.textSecondary, maxLines = 1)
                }
            },
        ) {
            if (yourAgents.isNotEmpty())
                // Items are keyed by YourAgent.key, so rows keep their state when jobs and system
                // agents are added or removed.
                ManageList(yourAgents, key = { it.key }) { item ->
                    when (item) {
                        is YourAgent.Job -> AgentsJobCard(
                            job = item.job,
                            recents = model.jobRecents(item.job),
                            busy = model.isBusy("job:${item.job.ref}"),
                            onOpen = {
                                scope.launch {
                                    // Opening a job reports failure as a notice and otherwise
                                    // leaves the model untouched.
                                    runCatching { api.openJob(item.job.ref) }
                                        .onFailure { model.notice(AgentWords.failure(it)) }
                                }
                            },
                            onWhat = { ref -> model.push(AgentsRoute.WhatRan(ref)) },
                            onPause = { p ->
                                model.confirm(
                                    AgentConfirm.Asking(
                                        title = "${if (p) "Pause" else "Resume"} ${item.job.title}? ",
                                        words = if (p) "It stops running until you resume it, " +
                                            "what it already made is kept."
                                        else "Its schedule runs again from now.",
                                        confirmLabel = if (p) "Pause it" else "Resume it",
                                        onConfirm = {
                                            model.markBusy("job:${item.job.ref}")
                                            api.pauseJob(item.job.ref, p)
                                            model.refresh()
                                        },
                                    ),
                                )
                            },
                            onRelaunch = {
                                model.confirm(
                                    AgentConfirm.Asking(
                                        title = "Run ${item.job.title} again now?",
                                        words = "That spends tokens, and the agent works back " +
                                            "through the repo within today's standing orders, " +
                                            "not quite like a scheduled run, since it starts " +
                                            "now. Check it when it lands.",
                                        confirmLabel = "Relaunch",
                                        onConfirm = {
                                            scope.launch {
                                                // Unlike the other handlers here, this onConfirm
                                                // launches its own coroutine, so it returns before
                                                // the trigger finishes. The busy key must be spelled
                                                // "job:<ref>", as in isBusy above, for the card to
                                                // show it.
                                                model.markBusy("job:${item.job.ref}")
                                                // A trigger failure becomes a notice but does not
                                                // stop the refresh below.
                                                runCatching { api.triggerJob(item.job.ref) }
                                                    .onFailure {
                                                        model.notice(AgentWords.failure(it))
                                                    }
                                                // The refresh runs whether or not the trigger
                                                // succeeded. Its own failure is swallowed without a
                                                // notice.
                                                runCatching { model.refresh() }
                                            }
                                        },
                                    ),
                                )
                            },
                            onImprove = { model.push(AgentsRoute.Forge(item.job.ref)) },
                            onRemove = {
                                model.confirm(
                                    AgentConfirm.Removal(
                                        kind = "job",
                                        title = item.job.title,
                                        onConfirm = {
                                            model.markBusy("job:${item.job.ref}")
                                            api.removeJob(item.job.ref)
                                            model.refresh()
                                        },
                                    ),
                                )
                            },
                        )
                        is YourAgent.System -> SystemAgentRow(
                            key = item.key,
                            agent = item.agent,
                            busy = model.isBusy("host:${item.key.host}"),
                            onTalk = { model.push(AgentsRoute.SystemLoop(item.key.host)) },
                            onRename = {
                                renaming.value = item.key to item.agent
                            },
                        )
                    }
                }
            else
                // Nothing of your own: a single tile pointing at what runs here.
                ManageList(listOf(Unit)) {
                    // Shown when the section is open but you own no agents: a single-item list of
                    // Unit holding one card that points to the sections below.
                    ChiefCard {
                        ChiefText("Look below to see what is running", ChiefType.rowTitle, c.textPrimary)
                        ChiefGap(4.dp)
                        ChiefText(
                            "Chief has found what runs here and on other computers.",
                            ChiefType.small,
                            c.textSecondary,
                        )
                    }
                }
        }
    }

    // Apps, in their own section.
    AppsSection(overview, model, api, links, scope)

    // Rename sheet for a standing system agent; its profile name stays beside it.
    renaming.value?.let { (key, agent) ->
        AgentTextSheet(
            title = "Rename ${agent.shownName}",
            words = "What it goes by in Chief. Its ${key.systemName} profile name, " +
                "${agent.name}, stays beside it. At most 80 characters.",
            initial = agent.shownName,
            maxLength = 80,
            confirmLabel = "Save",
            onDismiss = { renaming.value = null },
            onConfirm = { next ->
                scope.launch {
                    // Rename and refresh in one runCatching; a rename failure skips the refresh
                    // and posts a notice. The 80-character limit is enforced by maxLength and
                    // repeated in the words.
                    runCatching {
                        api.renameAgent(key, agent, next)
                        model.refresh()
                    }
                        .onFailure { model.notice(AgentWords.failure(it)) }
                }
            },
        )
    }
}
