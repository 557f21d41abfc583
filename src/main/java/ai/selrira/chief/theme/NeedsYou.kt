/*
 * Both cards draw the same rounded, warning-soft surface with a title at subheading style sized
 * 15.5 and an optional secondary subtitle beneath it. NeedsYou turns the whole card into a single
 * tap that calls act. NeedsYouAnswers leaves the card itself inert and places caller-supplied
 * answer controls in a row under the text.
 */
package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun NeedsYou(title: String, subtitle: String?, action: String, modifier: Modifier = Modifier,
             act: () -> Unit) { pre(title.isNotEmpty() && action.isNotEmpty()) { "what waits, and what to do about it" } // The row that wants an answer: the whole card is one tap target,
    // with the action label on the right.
    val c = Chief.colors; val shape = RoundedCornerShape(Tokens.Radius.lg)
    // The click handler and the merge request both sit on the row itself, so the title, subtitle
    // and action label are tapped and announced as one element.
    Row(
        modifier.fillMaxWidth().clip(shape).background(c.warningSoft, shape)
            .clickable(role = Role.Button, onClick = act)
            .padding(horizontal = Tokens.Space.s4, vertical = 14.dp).semantics(mergeDescendants = true) { },
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        // weight(1f) gives the text column all the width left after the action label, so a long
        // title wraps while the label stays at the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(title, ChiefType.subheading.at(15.5f), c.text)
            // A null or empty subtitle emits nothing, so spacedBy adds no 2dp gap under the title.
            if (!subtitle.isNullOrEmpty()) ChiefText(subtitle, ChiefType.small, c.textSecondary) }
        // maxLines = 1 keeps the action label to a single line.
        ChiefText(action, ChiefType.compact, c.warning, maxLines = 1) } }

// A question you can answer in place: the title block on top, the answer row below it. Same soft-warning surface as
// NeedsYou, but the card itself is not a tap target; only the answers are.
@Composable
fun NeedsYouAnswers(
    title: String, subtitle: String?, modifier: Modifier = Modifier,
    answers: @Composable RowScope.() -> Unit,
) { pre(title.isNotEmpty()) { "what waits" }; val c = Chief.colors; val shape = RoundedCornerShape(Tokens.Radius.lg)
    // Only the inner title column asks to merge its descendants, and the answers row sits outside
    // it, so each answer stays a separate element.
    Column(
        modifier.fillMaxWidth().clip(shape).background(c.warningSoft, shape)
            .padding(horizontal = Tokens.Space.s4, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) { Column(Modifier.fillMaxWidth().semantics(mergeDescendants = true) { },
            verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(title, ChiefType.subheading.at(15.5f), c.text)
            if (!subtitle.isNullOrEmpty()) ChiefText(subtitle, ChiefType.small, c.textSecondary) }
        // answers runs in RowScope, so callers can give their controls weights within this row.
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2), content = answers) } }
