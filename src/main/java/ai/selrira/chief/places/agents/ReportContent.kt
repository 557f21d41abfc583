/*
 * Renders an agent run report inside a padded full-width card. An optional outcome heading sits
 * above optional markdown drawn by the chat markdown component.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentRunReport
import ai.selrira.chief.places.chat.ChatMarkdown
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The report on a card: the outcome line, then the markdown. */
class ReportContent(private val colors: Palette, private val report: AgentRunReport) {
    @Composable
    fun Content() {
        Column(
            Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s5),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // Each part is shown only when it is non-null; if both are null, the card still draws,
            // empty but padded.
            report.outcome?.let { ChiefText(it, ChiefType.subheading, colors.text) }
            // Markdown is set in body type, below the outcome's subheading type.
            report.markdown?.let { ChatMarkdown(it, ChiefType.body) }
        }
    }
}
