package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.StatusWords
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Full-screen sub-page: status-bar padding, header, then the scrollable column content. */
@Composable
fun AgentsSubPage(
    title: String,
    subtitle: String? = null,
    backLabel: String = "Agents",
    words: StatusWords? = null,
    back: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Chief.colors
    // Background comes before statusBarsPadding, so the page colour also fills behind the status
    // bar while the header starts below it.
    Column(
        Modifier.fillMaxSize().background(colors.bg).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AgentPageHeader(title, subtitle, backLabel, words, back)
        // weight(1f) gives this column only the height left below the header, so the scroll has a
        // bounded viewport and the header stays put while the content scrolls.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .padding(start = Space.s4, top = Space.s2, end = Space.s4, bottom = Space.s8),
            verticalArrangement = Arrangement.spacedBy(Space.s2),
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

/** Quiet loading row: a small spinner beside the given words. */
@Composable
fun AgentsReading(words: String) {
    // An empty label is rejected, so the spinner never shows alone.
    pre(words.length > 0) { "reading words must not be empty" }
    val colors = Chief.colors
    Row(
        Modifier.fillMaxWidth().padding(vertical = Space.s6),
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(16.dp), color = colors.textMuted, strokeWidth = 2.dp)
        ChiefText(words, ChiefType.small, colors.textSecondary)
    }
}

/** Full-width card laying its content out as a padded column. */
@Composable
fun AgentsCard(content: @Composable ColumnScope.() -> Unit) {
    val colors = Chief.colors
    // Padding follows chiefCard, so it insets the content inside the card surface rather than
    // spacing the card from its neighbours.
    Column(
        Modifier.fillMaxWidth().chiefCard(colors).padding(Space.s4),
        verticalArrangement = Arrangement.spacedBy(Space.s2),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}
