package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.CardEmptyLine

import androidx.compose.runtime.Composable

/** The now card's body: the agent's current progress, or a quiet line when there is none. */
internal class NowCardContent(
    private val page: AgentPageModel,
) : @Composable (Unit) -> Unit {
    @Composable
    override fun invoke(it: Unit) {
        val progress = page.detail?.progress
        // The quiet line shows when the detail, its progress or its summary is null.
        val line = progress?.summary?.let { AgentsWords.progress(it) } ?: "Nothing right now"
        CardEmptyLine(words = line)
    }
}
