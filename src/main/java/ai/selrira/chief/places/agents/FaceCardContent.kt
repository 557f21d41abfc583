/*
 * Draws an agent's face card body from its constructor values alone, keeping no state, so each
 * composition reflects agent as passed. A top row pairs the current mark with the photo button
 * and, when a face is set, the initials button; a wrapping set of emoji tiles follows. Every
 * control is gated by free, and choices leave only through the pick, initials and pickEmoji
 * callbacks.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.AgentSquareMark
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The face card's body: the agent's current mark with the photo and initials buttons,
 *  then a row of emoji faces to pick from. [free] enables the buttons and the emoji picks. */
internal class FaceCardContent(
    private val agent: AgentSummary,
    private val pick: () -> Unit,
    private val free: Boolean,
    private val initials: () -> Unit,
    private val emojis: List<String>,
    private val colors: Palette,
    private val pickEmoji: (String) -> Unit,
) : @Composable (Unit) -> Unit {

    /**
     * The Unit argument carries nothing; it only fits the composable function type the class
     * implements.
     */
    @Composable
    override fun invoke(it: Unit) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = Tokens.Space.s4,
                vertical = Tokens.Space.s3,
            ),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            // The minimum height keeps the row at least Tokens.Size.target tall even when the mark
            // and buttons are shorter.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(min = Tokens.Size.target),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AgentSquareMark(
                    agent = AgentMark.of(false, agent.id, agent.name, agent.face),
                    size = 44.dp,
                )
                // The weighted spacer takes all leftover width, pushing the buttons to the row's
                // end with the mark at its start.
                Spacer(Modifier.weight(1f))
                ChiefButton(
                    onClick = pick,
                    kind = ButtonKind.SECONDARY,
                    true,
                    enabled = free,
                ) { Text("Send a photo") }
                // With face null only the photo button appears; the initials button shows just
                // while a face is set.
                if (agent.face != null) {
                    ChiefButton(
                        onClick = initials,
                        kind = ButtonKind.QUIET,
                        true,
                        enabled = free,
                    ) { Text("Use the initials") }
                }
            }
            AgentsFlowRow {
                // A tile counts as selected by plain string equality with agent.face, so a face
                // not in emojis selects no tile, and a duplicate entry highlights twice.
                emojis.forEach { emoji ->
                    val selected = agent.face == emoji
                    // Clip and border share one 9.dp shape so the outline follows the rounded
                    // fill. The selected tile is inert: with free true and face equal to the
                    // second entry, tapping it does nothing, while any other tile calls pickEmoji
                    // with its own string.
                    Box(
                        modifier = Modifier.size(36.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(if (selected) colors.accentSoft else colors.subtle)
                            .border(
                                Tokens.Border.hairline,
                                if (selected) colors.accentLine else colors.line,
                                RoundedCornerShape(9.dp),
                            )
                            .clickable(enabled = free && !selected) { pickEmoji(emoji) },
                        contentAlignment = Alignment.Center,
                    ) { Text(emoji, fontSize = 18.sp) }
                }
            }
        }
    }
}
