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
