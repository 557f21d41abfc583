package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapHandOver
import ai.selrira.chief.client.places.UseEvent
import ai.selrira.chief.guard.BoxWithConstraints
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.Tokens
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import java.time.Instant

/** The card's bottom actions. A live made pass that was not handed out by link gets only the
 *  revoke button; otherwise copy, a second action and the danger action sit in one row when
 *  there is room, and the danger action drops below the other two when there is not. */
@Composable
fun CardActions(item: CapItem, part: CapsPart<CapHandOver>, revoke: () -> Unit, remove: () -> Unit) {
    val made = item.kind == CapItem.Kind.MADE && item.state.isLive()
    val held = item.kind == CapItem.Kind.HELD
    // Made passes that are no longer live, and any other kind, get no actions at all.
    if (!made && !held) return

    val handed = part.value
    // A made pass takes its link from the part's hand-over, which may be null; a held pass uses
    // its own link.
    val link = if (made) handed?.url else item.link

    if (made && !item.byLink) {
        ChiefButton(revoke, ButtonKind.DANGER, true, true) {
            Text("Take the pass back")
        }
        return
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Below 360 dp the three weighted buttons would be too narrow, so the danger action moves
        // to its own line.
        val wide = maxWidth >= 360.dp
        val second: @Composable (Modifier) -> Unit = { modifier ->
            if (made) { if (handed != null) ShareButton(item.title, handed, modifier) } else item.link?.let { OpenButton(it, modifier) }
        }
        val danger: @Composable (Modifier) -> Unit = { modifier ->
            if (made) {
                ChiefButton(revoke, ButtonKind.DANGER, modifier = modifier) {
                    Text("Take back")
                }
            } else {
                ChiefButton(remove, ButtonKind.DANGER, modifier = modifier) { Text("Done") }
            }
        }
        if (wide) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                verticalAlignment = Alignment.Top
            ) {
                CopyButton(link, Modifier.weight(1f))
                second(Modifier.weight(1f))
                danger(Modifier.weight(1f))
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
                    verticalAlignment = Alignment.Top
                ) {
                    CopyButton(link, Modifier.weight(1f))
                    second(Modifier.weight(1f))
                }
                // Stacked under the pair, at full width.
                danger(Modifier.fillMaxWidth())
            }
        }
    }
}

/** Puts a non-empty link on the clipboard and marks the button as copied. */
internal fun copyLink(link: String?, manager: ClipboardManager, copied: MutableState<Boolean>) {
    // A null or empty link leaves both the clipboard and the copied flag untouched.
    if (!link.isNullOrEmpty()) {
        manager.setText(AnnotatedString(link))
        copied.value = true
    }
}

/** Opens the system share sheet with the hand-over's prompt and link. */
internal fun shareHandOver(subject: String, over: CapHandOver, context: Context) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, listOfNotNull(over.prompt, over.url).joinToString("\n\n"))
    // Starting the chooser can throw ActivityNotFoundException, and catching it keeps a failed
    // share from crashing the card.
    try {
        context.startActivity(Intent.createChooser(send, subject))
    } catch (e: ActivityNotFoundException) {
        // No app can take the share; nothing to do.
    }
}

internal fun openLink(handler: UriHandler, link: String) {
    handler.openUri(link)
}

internal fun footWords(item: CapItem, lastUse: UseEvent?, kept: String?): String {
    val now = Instant.now()
    // A recorded use wins over the kind-based text.
    return if (lastUse != null) {
        // If the use time does not parse, the "used … ago" part is left off.
        val ago = CapsTime.iso(lastUse.at)?.let { " · used ${CapsTime.past(it, now).lowercase()}" } ?: ""
        "Held by ${CapsWords.who(lastUse, kept)}$ago"
    } else when (item.kind) {
        CapItem.Kind.MADE -> {
            // A null count and a count of zero both read "not used yet".
            val used = item.uses?.toInt()?.let { n -> if (n == 0) "not used yet" else "used ${CapsWords.count(n, "time")}" } ?: "not used yet"
            // A named recipient wins over the maker, and a missing maker reads as "you".
            listOf(item.who?.let { "For $it" } ?: ("Made by ${item.madeBy ?: "you"}"), used).joinToString(" · ")
        }
        CapItem.Kind.HELD -> "Kept by you${item.keptAt?.let { " on ${CapsTime.day(it)}" } ?: ""}"
    }
}

internal fun useRowClick(onClick: () -> Unit) {
    onClick()
}

/** Reads a use row as one line: who, then the optional detail, then when. */
internal fun SemanticsPropertyReceiver.useRowDescription(lead: String, who: String, extra: String?, ago: String) {
    contentDescription = "$lead $who${extra?.let { ", $it" } ?: ""}, $ago"
}

internal fun agentSquareSizeMessage(): String = "an agent's square is at least 16 points"

internal fun capsNoteMessage(): String = "a note says something"
