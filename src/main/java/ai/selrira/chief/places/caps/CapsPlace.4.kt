package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.places.manage.ManageWords
import ai.selrira.chief.shell.LocalAskChief
import ai.selrira.chief.shell.RowOrgMark
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.Tokens.Space
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import java.time.Instant

/**
 * One row of the caps list, with its context menu and the chosen-row highlight.
 */
@Composable
fun CapRow(item: CapItem, model: CapsModel) {
    val chief = Chief.colors
    val ask = LocalAskChief.current
    // The instant is read on every recomposition, so time-relative row words refresh only when the
    // row recomposes.
    val clock = Instant.now()
    val words = rowWords(item, clock)
    // Row actions stay disabled while the model is busy.
    val enabled = !model.acting && !model.working
    // Only revoked and expired caps carry a status badge; every other state shows none.
    val status = when (item.state) {
        CapState.REVOKED -> ChiefStatus.STOPPED
        CapState.EXPIRED -> ChiefStatus.EXPIRED
        else -> null
    }
    // Share is listed only for a live, link-shared cap of kind MADE that has a capId. The ask
    // action ignores the busy flags and does nothing when no asker is provided. Clicks while busy
    // are dropped rather than queued.
    PageRow(
        title = if (item.favorite) "${item.title} ★" else item.title,
        subtitle = words,
        status = status,
        menu = listOfNotNull<MenuAction>(
            if (item.kind == CapItem.Kind.MADE && item.capId != null && item.byLink && item.state.isLive())
                MenuAction("Share", enabled = enabled) {
                    model shareCap item
                } else null,
            MenuAction("Open", enabled = enabled) {
                model openCap item
            },
            MenuAction(ManageWords.askAbout(item.title)) { ask(ManageWords.aboutCap(item.title)) },
        ),
        leading = item.org?.mark?.let {
            { RowOrgMark(item.org) }
        },
        action = {
            val icon = item.abilities.firstOrNull()?.icon ?: ChiefIcon.CAP
            Glyph(icon, size = 32.dp)
        },
        onClick = { if (enabled) model choose item },
        modifier = if (model.chosenId == item.id)
            Modifier.background(chief.subtle)
        else Modifier,
    )
}

/**
 * Failure message rendered inline, with a button to open the failure's
 * web link when it has an http(s) one.
 */
@Composable
fun FailureNote(e: ChiefError) {
    val links = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
        // The message always shows, even when no web link is offered.
        CapsNote(NoteTone.DANGER, e.message)
        // Only http(s) links are offered.
        e.openUrl?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
            ?.let { url ->
                ChiefButton({ links.openUri(url) }, ButtonKind.SECONDARY, true) {
                    Text("Open this on the web")
                }
            }
    }
}
