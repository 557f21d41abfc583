package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadMessageReceiptInfo
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.AlertDialog
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.clearAndSetSemantics
import ai.selrira.chief.theme.AgentFace
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.FacePerson
import ai.selrira.chief.theme.Family
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.TypeStyle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

val AGENT_TAG = TypeStyle("agentTag", Family.SANS, 10f, 12f, 600, 0.06f, true)

fun agentTagMessage(): String = "ChatAgentTag requires a non-null label or explicit unknown label"

fun agentTagSemantics(
    s: String,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = s
}

fun personStateMessage(): String = "a state says something"

fun personButtonsMessage(): String = "the discard and stop buttons say something"

@Composable
fun ChatReceiptInfoDialog(
    info: ThreadMessageReceiptInfo,
    close: () -> Unit,
) {
    val colors = Chief.colors
    // Tapping outside the dialog and pressing Close both call close. The body is capped at 480dp
    // and scrolls, so a long recipient list cannot push the Close button off screen.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { ChiefText("Close", ChiefType.uiStrong, colors.text) } },
        title = { ChiefText("Message details", ChiefType.subheading, colors.text) },
        text = {
            Column(
                modifier =
                    Modifier
                        .heightIn(max = 480.dp)
                        .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(space = Tokens.Space.s3),
                horizontalAlignment = Alignment.Start,
            ) {
                info.recipients.forEach { recipient ->
                    ChiefText(recipient.name, ChiefType.uiStrong, colors.text)
                    recipient.lines.forEach { line -> ChiefText(line, ChiefType.small, colors.text) }
                }
                info.coverageNote?.let { note -> ChiefText(note, ChiefType.small, colors.textSecondary) }
                // The timestamp is formatted in the device's default time zone, with a medium date
                // and short time in the device locale. It is computed even when the diagnostic
                // line below is not shown.
                val observedAt =
                    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                        .format(info.observedAt.atZone(ZoneId.systemDefault()))
                if (info.hasDiagnosticObservation) {
                    ChiefText(
                        "Chief diagnostics observed $observedAt. A pickup does not confirm that Chief is still working.",
                        ChiefType.small,
                        colors.textSecondary,
                    )
                }
            }
        },
        containerColor = colors.surface,
    )
}

/** The owner an agent tag names: the owner's name, or "someone" when it is not known. */
fun agentOwnerLabel(owner: String?): String = owner?.trim()?.takeIf { it.isNotEmpty() } ?: "someone"

@Composable
fun ChatAgentTag(
    label: String?,
    modifier: Modifier = Modifier,
) {
    // A null label means the user's own agent; a blank one is rejected.
    pre(label == null || label.isNotBlank(), ::agentTagMessage)
    val colors = Chief.colors
    val shape = RoundedCornerShape(4.dp)
    // A null label is announced as "Your agent". Any other label is announced as "Agent of
    // <label>", which the check above keeps non-blank.
    val description = if (label == null) "Your agent" else "Agent of $label"
    ChiefText(
        "Agent",
        AGENT_TAG,
        colors.textMuted,
        modifier.clearAndSetSemantics { agentTagSemantics(description, this) }
            .background(colors.subtle, shape)
            .border(Tokens.Border.hairline, colors.line, shape)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        1,
    )
}

@Composable
fun ChatAvatars(
    person: FacePerson,
    mark: AgentMark?,
    size: Dp = Tokens.Size.avatarSmall,
    background: Color = Chief.colors.bg,
) {
    // Without an agent mark this shows the plain person avatar. With a mark it draws the agent
    // face, which is the only branch that uses background.
    if (mark == null) {
        PersonAvatar(person.name, person.picture, person.isYou, size, address = person.address)
    } else {
        AgentFace(mark, person, size, background)
    }
}

fun setPatientValue(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

fun setReadState(
    state: MutableState<FiledRead>,
    read: FiledRead,
) {
    state.value = read
}

fun quoteSemantics(
    s: String,
    semantics: SemanticsPropertyReceiver,
) {
    // Screen readers hear the quoted text prefixed with "Replying to".
    semantics.contentDescription = "Replying to $s"
}

fun invokeQuoteAction(function: () -> Unit) = function()
