package ai.selrira.chief.theme

import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.semantics
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp

/**
 * What has just gone wrong, set along the bottom of the screen in a few quiet words, with a
 * Dismiss button, and a Reload button for the failure notice.
 *
 * postconditions: a polite live region, so a screen reader learns of it.
 */
@Composable
fun NoticeBar(modifier: Modifier = Modifier) {
    // Only the oldest notice is shown; nothing is composed when there is none.
    val pending = Notices.shown.firstOrNull() ?: return
    val colors = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.md)
    Box(
        modifier = modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
        contentAlignment = Alignment.BottomCenter
    ) {
        // Capped at 560 dp on wide screens, and at least 48 dp tall so the buttons can be touched.
        Row(
            modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth()
                .shadow(elevation = 8.dp, shape = shape)
                .background(colors.text, shape)
                .padding(start = Tokens.Space.s4, end = Tokens.Space.s1)
                .heightIn(min = 48.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text colour is the background and the background colour is the text, so the bar
            // stands out from the screen.
            ChiefText(pending, ChiefType.small, colors.bg,
                modifier = Modifier.weight(1f).padding(vertical = Tokens.Space.s2))
            if (pending == Notices.BROKEN) {
                // Dismissing first starts the cooldown, so a failure said while reloading within
                // the minute is not shown again.
                val reload = remember(pending) { { Notices.dismiss(pending); Notices.reload() } }
                TextButton(onClick = reload) { Text("Reload", color = colors.bg) }
            }
            // Keyed on pending, so the button always dismisses the notice now on screen, not one
            // already gone.
            val dismiss = remember(pending) { { Notices.dismiss(pending) } }
            TextButton(onClick = dismiss) { Text("Dismiss", color = colors.bg) }
        }
    }
}
