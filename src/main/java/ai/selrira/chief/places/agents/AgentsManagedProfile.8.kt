package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentMemoryHead
import ai.selrira.chief.client.places.AgentReading
import ai.selrira.chief.client.places.AgentReadingChange
import ai.selrira.chief.client.places.AgentReadingChoice
import ai.selrira.chief.client.places.AgentReadingChoices
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.memoryHeads
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.PageRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// Memory files
// ---------------------------------------------------------------------------

@Composable
internal fun MemoryFilesPart(
  page: AgentPageModel,
  open: (AgentPane) -> Unit,
) {
  val colors = Chief.colors
  OwnMemoryLine()
  // Most recently updated first.
  val heads = page.detail?.memoryHeads.orEmpty()
    .sortedByDescending { it.updatedAt }
  if (heads.isEmpty()) {
    ChiefText(
      text = "Nothing yet. What it learns from its work, and your corrections, are kept here with the agent, whichever computer or cloud runs it.",
      style = ChiefType.small,
      color = colors.textSecondary,
    )
  } else {
    // The key lambda is remembered so the list gets the same instance on each recomposition. Rows
    // are keyed by the head's name.
    val key = remember { { head: AgentMemoryHead -> head.name } }
    ManageList(heads, key) { head ->
      PageRow(
        ManagedWords.state(head.name),
        ProfileWords.memoryLine(head),
        action = { Glyph(ChiefIcon.CHEVRON_RIGHT) },
        onClick = remember(open, head) { { open(AgentPane.MemoryFile(head)) } },
      )
    }
    ChiefText(
      text = "Open one to read it and correct it. Your correction is a new version; the agent reads it at its next run, and earlier versions stay.",
      style = ChiefType.small,
      color = colors.textMuted,
    )
  }
}
