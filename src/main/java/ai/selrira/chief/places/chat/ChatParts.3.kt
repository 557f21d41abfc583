package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.HaloMark
import ai.selrira.chief.theme.Tokens.Border
import ai.selrira.chief.theme.Tokens.Space

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// This file holds part of the ChatParts top-level functions: the status line that shows
// the words of a chat and an optional link, and the divider that separates chat days.
@Composable
fun ChatStatusLine(words: String, url: String? = null) {
    // Callers must pass non-empty words; the check runs before any layout.
    pre(words.isNotEmpty()) { "a status line has words" }
    val context = LocalContext.current
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            HaloMark(16.dp)
            ChiefText(words, ChiefType.small, Chief.colors.textSecondary)
        }
        if (url != null) {
            // Keyed on context and url, so the click lambda keeps the same identity across
            // recompositions and is rebuilt only when one of them changes.
            val onLink = remember(context, url) { { openInBrowser(context, url) } }
            Box(
                modifier = Modifier.heightIn(min = TOUCH)
                    .clickable(onClickLabel = "Opens in the browser", role = Role.Button, onClick = onLink),
                contentAlignment = Alignment.CenterStart,
            ) {
                ChiefText("See what it asks to run", ChiefType.small, Chief.colors.accentText)
            }
        }
    }
}

// --- Day divider ---------------------------------------------------------------------
@Composable
fun ChatDayDivider(day: String) {
    val c = Chief.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s3)) {
        // Both hairlines take weight 1f, so they share the spare width equally and the day label
        // stays centred.
        Box(Modifier.weight(1f).height(Border.hairline).background(c.line))
        Eyebrow(day)
        Box(Modifier.weight(1f).height(Border.hairline).background(c.line))
    }
}

/** Opens [url] in the browser; a link no app can open does nothing. */
private fun openInBrowser(context: android.content.Context, url: String) {
    try {
        context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)))
    } catch (e: android.content.ActivityNotFoundException) {
        // Nothing can open it; the line stays as it is.
    }
}
