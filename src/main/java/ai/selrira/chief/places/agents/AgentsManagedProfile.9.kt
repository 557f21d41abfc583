package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.managed
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.theme.CardEmptyLine
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.PageRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.launch

@Composable
fun TakenOnPane(
  page: AgentPageModel,
  api: ChiefApi,
  agent: AgentSummary,
) {
  val scope = rememberCoroutineScope()
  val takenOn = page.detail?.managed?.takenOn
  // Changes whose undo is still in flight.
  val undoing = remember { mutableStateOf(emptySet<String>()) }
  val items = takenOn?.items.orEmpty()
  if (items.isEmpty()) {
    // With no items, a single Unit entry keeps the list drawn with an empty body; the early return
    // also skips the notice below.
    ManageList(items = listOf(Unit)) { CardEmptyLine("Nothing it took on is left to undo.") }
    return
  }
  // Rows are keyed by change, so change values must be unique within the list.
  ManageList(items = items, itemKey = { it.change }) { item ->
    ManageRow(
      title = item.title,
      subtitle = item.at?.let(AgentsWords::time),
      trailing = TakenOnPaneButton(item, scope, api, page, agent, undoing),
      titleStyle = ChiefType.ui,
      titleLines = 1,
    )
  }
  page.notice?.let { notice ->
    AgentsNote(
      tone = if (notice.ok) AgentsNoteTone.OK else AgentsNoteTone.BAD,
      icon = PlaceIcon.of(if (notice.ok) ChiefIcon.CHECK else ChiefIcon.ALERT),
      text = notice.words,
    )
  }
}

@Composable
fun WhereRunsPane(
  row: AgentRow,
  page: AgentPageModel,
  model: AgentsModel,
  open: (AgentPane) -> Unit,
  openComputer: (String) -> Unit,
) {
  val agent = row.agent
  val live = page.detail?.liveRun ?: row.live
  val machine = runsOn(row, page, model)
  // Same precedence as in runsOn, so the link opens the computer that is named.
  val deviceId = agent.deviceId
    ?: live?.deviceId
    ?: page.detail?.managed?.machine?.deviceId

  ManageList(
    items = buildList<@Composable () -> Unit> {
      add {
        PageRow(
          title = machine ?: "A computer of yours",
          subtitle = machine?.let(AgentCardWords::engineOrder) ?: (page.detail?.runsWhere?.said
            ?: "Each run goes to a computer of yours that is online and takes its work."),
          value = if (deviceId != null) "Open its page ›" else null,
          leading = {},
          onClick = { if (deviceId != null) openComputer(deviceId) },
        )
      }
      page.detail?.managed?.let { managed ->
        val shown = page.currentComputerAccess ?: managed.access
        add {
          PageRow(
            title = "Computer access",
            subtitle = shown?.takeIf { it.full }
              ?.let { AgentCardWords.fullOn(it.computer) }
              ?: "Only its caps and spaces · cannot touch your files or shell",
            leading = {},
            action = {
              if (shown?.full == true) {
                TextButton(onClick = { open(AgentPane.ComputerAccess) }) { Text("Tune") }
              }
            },
          )
        }
      }
    },
  ) { entry -> entry() }
}

fun runsOn(row: AgentRow, page: AgentPageModel, model: AgentsModel): String? {
  val agent = row.agent
  val live = page.detail?.liveRun ?: row.live
  val deviceId = agent.deviceId ?: live?.deviceId ?: page.detail?.managed?.machine?.deviceId
  // A known machine title wins, even when it is blank.
  val machine = deviceId?.let { id -> model.machine(id)?.title }
    ?: agent.machineName
    ?: live?.machine
  // Because a known title is used even when blank, a blank title gives null rather than falling
  // back; for example, title "" with machineName "Desk" returns null.
  return machine?.takeIf { it.isNotBlank() }
}
