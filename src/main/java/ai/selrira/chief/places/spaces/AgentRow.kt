/*
 * Draws an agent as a row: a small muted dot and the name, an optional one-line detail beneath,
 * caller-supplied trailing content on the right, and a folding warning note underneath. AgentRow
 * requires a non-blank name through pre, lays out the row, then hands the note to ReachNote.
 * ReachNote keeps its own fold state and draws nothing for a null or blank note.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * An agent on a surface — its name with a dot, what it is, and the note that it runs outside Chief's control. The note
 * folds away; the name does not.
 */
@Composable
fun AgentRow(name: String, detail: String?, note: String?, modifier: Modifier = Modifier, trailing: @Composable RowScope.() -> Unit = {}) {
    pre(name.isNotBlank()) { "a named agent" }
    val c = Chief.colors
    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the text column only the width left after trailing, so trailing keeps
            // its natural size and a long name wraps instead of pushing it out.
            Column(Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(7.dp).background(c.textMuted, CircleShape))
                    ChiefText(name, ChiefType.uiStrong.at(15f), color = c.text, maxLines = 2)
                }
                if (!detail.isNullOrBlank()) {
                    // The 15dp start inset is the 7dp dot plus the 8dp gap, so the detail lines up
                    // under the name, not the dot.
                    ChiefText(detail, ChiefType.small.at(12.8f), color = c.textSecondary,
                        modifier = Modifier.padding(start = 15.dp), maxLines = 1)
                }
            }
            trailing()
        }
        // The note rides under the row it qualifies.
        ReachNote(note, modifier = Modifier.padding(start = (7 + 8).dp))
    }
}

/** A tag saying the agent is outside Chief's control; tapping it unfolds or folds the note. Nothing is shown for a blank note. */
@Composable
fun ReachNote(note: String? = null, modifier: Modifier = Modifier) {
    if (note.isNullOrBlank()) return
    val c = Chief.colors
    // Keyed on the note text, so a different note starts folded again rather than inheriting the
    // previous open state.
    var expanded by remember(note) { mutableStateOf(false) }
    // The click label names what the next tap does, so it reads "Fold" while open and "Say more"
    // while folded.
    Column(modifier.clickable(onClickLabel = if (expanded) "Fold" else "Say more", role = Role.Button) { expanded = !expanded }
        .semantics { stateDescription = if (expanded) "Expanded" else "Collapsed" }.padding(top = 2.dp)) {
        ChiefText("Outside Chief's control", ChiefType.label.at(10.9f), color = c.warning,
            modifier = Modifier.background(c.warningSoft, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
            maxLines = 1)
        // The warning tag always shows; only the note text depends on the fold state.
        if (expanded) ChiefText(note, ChiefType.small.at(12.2f), color = c.textSecondary)
    }
}
