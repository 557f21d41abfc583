package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.client.places.RowKind
import ai.selrira.chief.client.places.SystemKey
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.shell.LocalShellAccount
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlinx.coroutines.CoroutineScope
import ai.selrira.chief.client.places.AgentsOverview
import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.manage.AskChiefBar
import ai.selrira.chief.places.manage.ManageWords
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ManageEmptyPanel
import ai.selrira.chief.theme.NeedsYou
import ai.selrira.chief.theme.StartWay
import ai.selrira.chief.theme.WaysToStart
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.launch
import ai.selrira.chief.client.places.AgentsAttention
import ai.selrira.chief.client.places.StatusTone
import ai.selrira.chief.client.places.StatusWords
import ai.selrira.chief.places.PlaceGlyph
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.RowFix
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.StatusBadge
import androidx.compose.material3.Text
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle

@Composable
internal fun NotSeenFold(
  count: Int,
  caughtUp: Boolean,
  onShow: () -> Unit,
) {
  // Callers must show the fold only when something is hidden; a zero or negative count fails this
  // precondition.
  pre(count > 0) { "no not-seen fold without anything behind it" }

  val colors = Chief.colors

  // The whole row is the button; its label is what gets announced.
  Box(
    Modifier
      .fillMaxWidth()
      .heightIn(min = Tokens.Size.target)
      .clickable(role = Role.Button, onClick = onShow)
      .semantics {
        // The spoken label adds the action to the visible count text, so a screen reader hears
        // what the tap does.
        contentDescription = "${AgentsListWords.notSeen(count, caughtUp)}, show them"
      }
      .padding(horizontal = 14.dp),
    contentAlignment = Alignment.CenterStart,
  ) {
    ChiefText(AgentsListWords.notSeen(count, caughtUp), ChiefType.small, colors.textSecondary, maxLines = 1)
  }
}

// Offers finishing on the web page, only when the address parses as a URL.
@Composable
internal fun AgentsFinishLink(url: String) {
  val uriHandler = LocalUriHandler.current

  // The OkHttp parser accepts only http and https addresses, so any other scheme shows no link at
  // all.
  if (url.toHttpUrlOrNull() != null) {
    // A failure to open the address is swallowed, so a tap never crashes the screen.
    AgentsLink("Finish this on Chief's page", open = {
      runCatching { uriHandler.openUri(url) }
    })
  }
}

// Connected systems that aren't local and aren't set aside. Hidden when
// there are none, so no empty section is shown.
@Composable
internal fun GatewaysWithoutChief(model: AgentsModel) {
  val colors = Chief.colors

  val openPlace = LocalOpenPlace.current

  val gateways = model.systems.filter { !it.local && !it.setAside }

  if (gateways.isEmpty()) return

  ManageSection("Connected without Chief installed") {
    ChiefText(
      "Chief can message these agents. It can't use that machine's files, terminal or coding agents.",
      ChiefType.small,
      color = colors.textSecondary,
    )

    ManageList(
      gateways,
      itemKey = { it.keyId },
    ) { system -> GatewayKeyCard(openPlace)(system) }
  }
}

// A scheduled job's row: a link row carrying the job's menu and the agent's face.
@Composable
internal fun JobRow(
  row: AgentRowView,
  model: AgentsModel,
  api: ChiefApi,
  scope: CoroutineScope,
) {
  // Only rows of kind JOB may be passed here; any other kind fails this precondition.
  pre(row.kind == RowKind.JOB) { "a job row carries a job family" }

  val account = LocalShellAccount.current
  // With no account or no face, the row falls back to a plain "You" face.
  val mine = account?.person?.face ?: FacePerson("You", null, true)

  val menu = jobMenu(row, model, api, scope)

  LinkRow(
    row,
    menu = menu,
    model = model,
    client = api,
    scope = scope,
    leadingFace = { AgentFace(AgentMark.of(false, row.agentId, row.name, row.face), mine, AGENT_FACE) },
    open = { model.openRow(row) },
  )
}

@Composable
fun Sections(
    overview: AgentsOverview,
    model: AgentsModel,
    api: ChiefApi,
    links: AgentsLinks,
) {
    val c = Chief.colors
    // Every action on this place launches on this one scope.
    val scope = rememberCoroutineScope()

    // Holds the agent being renamed. A non-null value shows the rename sheet, and dismissing the
    // sheet clears it.
    val renaming = remember { mutableStateOf<Pair<SystemKey, SystemAgent>?>(null) }

    // Gaps in what Chief could see, then whether every standing agent is paused.
    overview.gaps.forEach { gap ->
        AgentsNote(AgentsNoteTone.WARN, PlaceIcon.of(ChiefIcon.ALERT), gap)
    }
    if (overview.pausedAll) {
        // A null date means the pause has no end, so the wording says it lasts until the user
        // resumes.
        val until = model.fleet?.pausedUntilDate
        AgentsNote(
            AgentsNoteTone.QUIET,
            PlaceIcon.PAUSE,
            if (until == null) "Your standing agents are paused, until you resume them."
            else "Your standing agents are paused until ${AgentsWords.time(until)}.",
        )
    }

    // The attention band: each item opens the page it names.
    val uriHandler = LocalUriHandler.current
    overview.attention.forEach { a ->
        NeedsYou(a.words, a.detail, a.action) { openAttention(a, scope, model, api, uriHandler) }
    }

    // The ask bar, then the systems Chief found.
    AskChiefBar(ManageWords.AGENTS_ASK)
    SystemsFound(model)

    // Your chief, when there is one.
    overview.yourChief?.let { ChiefSection(it, model) }

    // Nothing is open when there are no computers and no jobs, and every system in the list is
    // set aside or already found (an empty list counts too). For example, systems
    // [setAside, found] with no jobs or computers gives the empty panel. One system that is
    // neither set aside nor found gives the lists instead.
    val noneOpen = overview.computers.isEmpty() && overview.jobs.isEmpty() &&
        model.systems.all { it.setAside || it.found }
    if (noneOpen) {
        // Nothing yet: the empty panel, then the ways to start.
        val empty = Place.AGENTS.empty
        ManageEmptyPanel(empty.title, empty.message) {
            ChiefButton(
                { model.push(AgentsRoute.AddJob()) },
                ButtonKind.PRIMARY,
                true,
            ) {
                ChiefText("Start an agent")
            }
        }
        // Each start way opens its own route.
        WaysToStart(addWays.map { way ->
            StartWay(way.icon, way.title, way.words) { pushWay(model, way) }
        })
    }

    SystemsNotes(model)
    // The agents list and the empty panel are mutually exclusive. SystemsNotes shows in both
    // cases.
    if (!noneOpen) {
        // Your own jobs, less the held ones, and the standing system agents, as one list.
        val owned = overview.jobs.filter { !model.holds.hides(it.ref) }
        val standing = model.systems.filter { !it.setAside }
            .flatMap { key -> key.agents.filter { it.joined }.map { key to it } }
            .filter { (key, agent) -> !model.holds.hides(systemAgentRef(key, agent)) }
        val yourAgents: List<YourAgent> =
            owned.map { YourAgent.Job(it) } + standing.map { YourAgent.System(it.first, it.second) }
        // The active count is taken over the visible jobs and the standing agents only, the same
        // sets the list shows.
        val active = AgentsCards.active(
            owned,
            standing.map { it.second },
        )
        ManageSection(
            "Your agents",
            actions = {
                if (yourAgents.isNotEmpty()) {
                    // The summary line appears only when the list has something in it.
                    ChiefText(AgentsListWords.active(active), ChiefType.small, c.textSecondary, maxLines = 1)
                }
            },
        ) {
            if (yourAgents.isNotEmpty())
                // Items are keyed by their own key so list state follows the agent rather than its
                // position.
                ManageList(yourAgents, itemKey = { it.key }) { item ->
                    SystemRowContent(item, model, api, scope, renaming)
                }
            else
                // Nothing of your own: a single tile pointing at what runs here.
                ManageList(listOf(Unit)) {
                    AgentsCard {
                        ChiefText("Look below to see what is running", ChiefType.uiStrong, c.text)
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
            prompt = "What it goes by in Chief. Its ${key.systemName} profile name, " +
                "${agent.name}, stays beside it. At most 80 characters.",
            initial = agent.shownName,
            limit = 80,
            actionTitle = "Save",
            dismiss = { renaming.value = null },
            perform = { next -> renameSystemAgent(scope, model, api, key, agent, next) },
        )
    }
}

@Composable
fun LinkRow(
  row: AgentRowView,
  last: Boolean = false,
  fix: AgentsAttention? = null,
  menu: List<MenuAction> = emptyList(),
  model: AgentsModel? = null,
  client: ChiefApi? = null,
  scope: CoroutineScope? = null,
  leadingFace: (@Composable () -> Unit)? = null,
  subtitleOverride: String? = null,
  open: () -> Unit,
) {
  val agentStatus = ChiefStatus.of(row.status.words)
  // Jobs always show their state word; other kinds show it only when paused or failed.
  val stateWord =
    if (row.kind == RowKind.JOB || agentStatus == ChiefStatus.PAUSED || agentStatus == ChiefStatus.FAILED) agentStatus else null
  // Attention wins; otherwise a paused job offers resume, else the row's own fix.
  val fallback =
    fix?.let {
      RowFix(it.words, it.action) {
        val route = model?.routeOf(it.path)
        // With no model, or a path that maps to no route, the fix just opens the row.
        if (model != null && route != null) model.push(route) else open()
      }
    }
      ?: when {
        // The resume shortcut needs model, client and scope all present; without any of them a
        // paused job falls through to its own fix.
        row.kind == RowKind.JOB && row.paused && row.actions.pause && model != null && client != null && scope != null ->
          RowFix(row.line, row.fix?.words ?: "Resume") { scope.launch { LinkRowFixAction(model, client, row)() } }
        else ->
          row.fix?.let { rowFix ->
            RowFix(row.line, rowFix.words) {
              val route = model?.routeOf(rowFix.path)
              if (model != null && route != null) model.push(route) else open()
            }
          }
      }
  // A fix replaces the RowLine subtitle slot, and the last row drops that slot too, labelled "This
  // phone" only when it has no fix.
  PageRow(
    title = row.name,
    status = stateWord,
    menu = menu,
    leading = leadingFace ?: { PlaceGlyph(rowIcon(row.kind)) },
    style = if (row.kind == RowKind.JOB && row.name.startsWith("@")) agentHandleType.at(15f) else ChiefType.uiStrong,
    subtitle = if (fallback != null) null else if (last) listOf("This phone", subtitleOverride ?: row.line).filter { it.isNotEmpty() }.joinToString(" · ") else subtitleOverride,
    fix = fallback,
    secondary = if (last || fallback != null || subtitleOverride != null) null else { { RowLine(row) } },
    onClick = open,
  )
}

@Composable
fun RowLine(row: AgentRowView) {
  val c = Chief.colors
  // A tail exists only for wide reach whose words end the line, so removing the suffix keeps the
  // line text and recolours its end as a warning.
  val tail = row.reach.words?.takeIf { row.reach.wide && row.line.endsWith(it) }
  if (tail == null) {
    ChiefText(row.line, ChiefType.small, c.textSecondary, maxLines = 1)
  } else {
    Text(
      buildAnnotatedString {
        append(row.line.removeSuffix(tail))
        withStyle(SpanStyle(color = c.warning)) { append(tail) }
      },
      color = c.textSecondary, style = ChiefType.small.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
  }
}

@Composable
fun StatusPill(status: StatusWords) {
  val chiefStatus = ChiefStatus.of(status.words)
  when (chiefStatus) {
    // Detail text follows the leading status phrase.
    ChiefStatus.WAITING -> StatusBadge(chiefStatus, status.words.trim().substring(11).trim())
    // Words with no known status keep their own text, and the tone picks the pill colour.
    null ->
      StatePill(status.words, when (status.tone) { StatusTone.OK -> PillTone.OK; StatusTone.WARN -> PillTone.WARN; StatusTone.QUIET -> PillTone.PLAIN })
    else -> StatusBadge(chiefStatus)
  }
}
