/*
 * Shows a progress row reading "Reading your conversations…" as a lazy list item, padded with
 * theme spacing, and records a "placeholder-list" mark in HeroPerf from an effect keyed on Unit.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.diagnostics.HeroPerf
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.ChatListLoadingRow() {
    // Marks the placeholder list in HeroPerf once it is shown.
    LaunchedEffect(Unit) { HeroPerf.mark("placeholder-list") }
    ChatProgress(
        "Reading your conversations…",
        modifier = Modifier.padding(horizontal = Tokens.Space.S5, vertical = Tokens.Space.S4),
    )
}
