package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentGrant
import ai.selrira.chief.theme.PageRow

import androidx.compose.runtime.Composable

/** The reach card's body: how far the agent's grant reaches, with a row that opens
 *  the job to change it. */
internal class ReachCardContent(
    private val grant: AgentGrant?,
    private val openJob: () -> Unit,
) : @Composable (Unit) -> Unit {
    @Composable
    override fun invoke(it: Unit) {
        // A null grant passes a null ceiling to the words, so the row still shows and still opens
        // the job.
        PageRow(
            title = "Your memory and tools",
            subtitle = AgentPageWords.reach(grant?.keyCeiling),
            onClick = openJob,
            value = "Change \u203a",
            leading = {},
        )
    }
}
