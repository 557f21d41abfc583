package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentRowView
import ai.selrira.chief.client.places.AgentsAttention
import ai.selrira.chief.client.places.RowKind
import ai.selrira.chief.client.places.StatusTone
import ai.selrira.chief.client.places.StatusWords
import ai.selrira.chief.places.PlaceGlyph
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.RowFix
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.StatusBadge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
