/*
 * Renders the confirmation panel for giving the named party all connections: a quiet Cancel
 * button, a heading from AllConnectionsWords.title, the AllConnectionsWords.LINES bullets in a
 * warning-coloured box, and a primary "Give it all" button. Both buttons call back, but only the
 * primary one goes on to call give.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

/** "Give <app> all your connections?" as a plain in-place panel.
 *  `name` is whose grant it is. Three warning lines, then back or give. */
@Composable
fun AllConnectionsInPlace(name: String, back: () -> Unit, give: () -> Unit) {
    // An empty name fails this precondition before any UI is emitted, and title repeats the same
    // check.
    pre(name.isNotEmpty()) { "whose grant" }
    val c = Chief.colors
    // One shape is shared by background and border so the fill and outline corners match.
    val shape = RoundedCornerShape(Tokens.Radius.md)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        horizontalAlignment = Alignment.Start,
    ) {
        // Cancel calls only back, so give is never reached from here.
        ChiefButton(back, ButtonKind.QUIET, true) {
            ChiefText("Cancel", ChiefType.uiStrong, c.text)
        }
        ChiefText(
            text = AllConnectionsWords.title(name),
            style = ChiefType.uiStrong.at(17f), color = c.text,
            modifier = Modifier.semantics { heading() },
        )
        // Each bullet is drawn in order, with 4dp between lines.
        Column(
            Modifier.fillMaxWidth()
                .background(c.warningSoft, shape).border(1.dp, c.warning, shape)
                .padding(Tokens.Space.s3),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            for (line in AllConnectionsWords.LINES) {
                ChiefText("• $line", ChiefType.small.at(13.5f), color = c.text)
            }
        }
        // back runs before give, in that order, on every press.
        ChiefButton({ back(); give() }, ButtonKind.PRIMARY, fullWidth = true) {
            ChiefText("Give it all", ChiefType.uiStrong, c.text)
        }
    }
}
