/*
 * Draws one row for a found system on the agents place. The row shows a computer icon, the
 * system's name and a caption built from its relation and machine context. Tapping the row hands
 * the system's place id to the openPlace callback, so the row never navigates by itself. A
 * disconnected system gets the died tint and a dimmed modifier.
 */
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
import ai.selrira.chief.shell.ShellPlaceId
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.GroundingRow
import ai.selrira.chief.theme.GroundingRowStyle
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

/**
 * The row holds no state and draws nothing in its status slot. For example, relation "linked" with
 * machine context "laptop" gives the caption "Linked · laptop", since only the first character is
 * uppercased.
 */
@Composable
private fun GatewayRow(
  system: SystemKey,
  openPlace: (ShellPlaceId) -> Unit,
) {
  // Read once and used for both the tint and the alpha, so a row is never dimmed with the primary
  // tint or tinted died at full opacity.
  val disconnected = system.disconnected

  // Empty parts are dropped before joining, so a null machine context gives just the relation,
  // with no trailing " · ".
  GroundingRow(
    GroundingRowStyle(
      rowIcon = ChiefIcon.computer,
      tint = if (disconnected) Chief.colors.statusDied else Chief.colors.primary,
      caption = listOf(
        AgentsSystemsWords.relation(system).replaceFirstChar(Char::uppercase),
        systemMachineContext(system).orEmpty(),
      ).filter(String::isNotEmpty).joinToString(" · "),
    ),
    name = system.systemName,
    description = AgentsSystemsWords.notSendable,
    modifier = if (disconnected) {
      // A disconnected system stays tappable but is dimmed and tinted with the died color.
      Modifier.alpha(AgentsSystemsWords.DIED_DIM)
    } else {
      // A connected system gets the plain Modifier, so its row keeps full opacity.
      Modifier
    },
    barrier = AgentsRowActionWords.mainBarrier,
    onClick = {
      openPlace(AgentsPlaces.systems(system))
    },
    status = { },
  )
}

