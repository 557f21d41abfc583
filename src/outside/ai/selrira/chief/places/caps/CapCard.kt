/*
 * Holds fixed text for the contact card: two host lines, a line for when there is no Agent, and
 * two mappers from a Keep state to the keep-send chooser's row and sub lines. Both when
 * expressions cover No, Undecided and Yes with no else branch. Adding a Keep value therefore stops
 * compilation until both mappers handle it.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.UseEvent
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import java.time.Instant

// the QR panel's width on a phone.
// ═══════════════════════════════════════════════════════════════════
// the contact card's lines.
// ═══════════════════════════════════════════════════════════════════
private const val HOST_LINE_CONTACT = "a Leave Circle drops me from your member bag when I go (§ 62)."
/**
 * Pairs with HOST_LINE_CONTACT: the contact line has the speaker drop out of the member bag, while
 * this one hands the bag to the Host.
 */
private const val HOST_LINE_MEMBER = "a Leave Circle gives your bag to the Host to deal with (§ 62)."
/**
 * For a card with no Agent to attach, the Circle gets whatever the bag keeps.
 */
private const val NO_AGENT_LINE = "no Agent to attach—the Circle gets what the bag keeps (§ 32)."

// the keep-send chooser's row line per Keep state.
private fun keepRow(s: Keep): String = when (s) {
    // No routes answers back to the person.
    Keep.No -> "Your answers now routed to you."
    // Undecided splits the choice between the person and the Agent.
    Keep.Undecided -> "You and your Agent now decide together."
    // Yes hands answering over to the Agent.
    Keep.Yes -> "Your Agent now answers for you."
}

// the keep-send chooser's sub line per Keep state.
private fun keepSub(s: Keep): String = when (s) {
    // No and Yes share the same sub line.
    Keep.No -> "Again and again, until I change it."
    // Undecided is the only state with a sub line of its own.
    Keep.Undecided -> "I take over when I'm sendable."
    Keep.Yes -> "Again and again, until I change it."
}

