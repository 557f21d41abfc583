package ai.selrira.chief.theme

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.semantics
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

/** Bordered panel for an empty surface, with optional trailing actions. */
@Composable
fun ManageEmptyPanel(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    pre(title.isNotEmpty() && message.isNotEmpty()) { "ManageEmptyPanel needs a title and a message" }
    val c = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.lg)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(c.subtle, shape)
            .border(Tokens.Border.hairline, c.line, shape)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        // Heading semantics lets screen readers jump between panels by heading.
        ChiefText(title, ChiefType.heading.at(20f), c.text, Modifier.semantics { heading() })
        // The message wraps at 600dp even when the panel is wider.
        ChiefText(message,
            ChiefType.body.at(15f),
            c.textSecondary,
            Modifier.widthIn(max = 600.dp),
        )

        // Leaving the row out when there are no actions avoids an empty child and the s2 gap
        // before it.
        if (actions != null) {
            Row(
                modifier = Modifier.padding(top = Tokens.Space.s1),
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
                verticalAlignment = Alignment.CenterVertically,
                content = actions,
            )
        }
    }
}

/** Eyebrow heading + content column. Optional trailing actions. */
@Composable
fun ManageSection(
    title: String,
    count: Int? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ManageSectionLabel(title, count, actions = actions)
        content()
    }
}

/** Section label with an optional trailing control on the same row. */
@Composable
fun ManageSectionLabel(
    title: String,
    count: Int? = null,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    pre(title.isNotEmpty()) { "ManageSectionLabel needs a title" }
    // Zero is allowed but shows no number; only negative counts are rejected.
    pre(count == null || count >= 0) { "ManageSectionLabel count must not be negative" }
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Zero and null both show the bare title, so "Runs" with count 3 reads "Runs · 3" but with
        // count 0 reads just "Runs".
        val text = if (count != null && count > 0) "$title · $count" else title
        // Weight 1 gives the label all leftover width, which pushes any actions to the trailing
        // edge.
        Eyebrow(text, Modifier.weight(1f))
        actions()
    }
}
