package ai.selrira.chief.places.account

import ai.selrira.chief.authority.AuthorityMirror
import ai.selrira.chief.authority.localAuthority
import ai.selrira.chief.client.places.OrgHoldings
import ai.selrira.chief.client.places.OrgMark
import ai.selrira.chief.client.places.OrgView
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The signed marker passed with the training-flip authority check. */
@JvmField
val SIGNED = JsonObject(mapOf("signed" to JsonPrimitive(true)))

/** Decision-training opt-in card: title and text, then either a switch bound to the
 *  org-scoped training grant or, when the state is unknown, explanatory text. */
@Composable
fun TrainingRows(
    model: OrgsModel,
    view: OrgView,
    training: OrgView.DecisionTraining,
) {
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    // The flip needs the org-scoped training grant.
    val mirror = localAuthority.current
    // A missing authority mirror gives null, and the comparison with true turns that into false,
    // so the switch stays disabled until a mirror is present and grants the topic.
    val canTrain = mirror?.allows(
        action = "org.training.set",
        resource = AuthorityMirror.uid("Chief::Org", view.id),
        context = SIGNED,
    ) == true
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .chiefCard(colors)
            .padding(Tokens.Space.S4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
    ) {
        ChiefText(training.title, ChiefType.uiStrong.at(14f), color = colors.text)
        ChiefText(training.text, ChiefType.small.at(13f), color = colors.textSecondary)
        val enabled = training.enabled
        if (enabled == null) {
            // Unknown state: plain prose, no control.
            ChiefText(training.unknown, ChiefType.small.at(13f), color = colors.textSecondary)
        } else {
            // Label first, then the switch; the switch is the row's only interactive element.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S3),
            ) {
                // The label takes all width left over, which pushes the switch to the row's end.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    ChiefText(
                        training.toggle, ChiefType.ui.at(14.5f),
                        color = colors.text
                    )
                }
                // Keyed on scope, model and view, so the handler keeps one identity across
                // recompositions and is rebuilt only when one of those changes.
                val flip = remember(scope, model, view) {
                    val io: (Boolean) -> Unit = { next -> scope.launch { model.applyTraining(view, next) } }
                    io
                }
                Switch(
                    checked = enabled,
                    onCheckedChange = flip,
                    enabled = canTrain && !model.acting,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colors.onAccent,
                        checkedTrackColor = colors.accent,
                    ),
                )
            }
        }
    }
}

/** A row of owned-item counts (spaces, connections, caps), separated by dots; each
 *  count opens its place. */
@Composable
fun OwnsLine(
    holdings: OrgHoldings,
    onOpenOwned: (Place) -> Unit,
) {
    val colors = Chief.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S1),
    ) {
        val words = OrgsWords
        // Fixed order; note that connections open Place.KEYS rather than a place of their own
        // name.
        val groups = listOf(
            words.counted(holdings.spaces, "space", "spaces") to Place.SPACES,
            words.counted(holdings.connections, "connection", "connections") to Place.KEYS,
            words.counted(holdings.caps, "cap", "caps") to Place.CAPS,
        )
        groups.forEachIndexed { index, pair ->
            if (index > 0) ChiefText("·", ChiefType.small, color = colors.textMuted)
            // Pair compares by content, so the click lambda is rebuilt only when the count text or
            // the place differs.
            val hop = remember(onOpenOwned, pair) { { onOpenOwned(pair.second) } }
            Box(
                Modifier
                    .heightIn(min = Tokens.Size.target)
                    .clickable(role = Role.Button, onClick = hop),
                contentAlignment = Alignment.Center,
            ) {
                ChiefText(pair.first, ChiefType.small, color = colors.accentText)
            }
        }
    }
}

/**
 * The org mark from the form's raw text. The letter is the FIRST alphanumeric of the letter
 * field, else of the org name; null when neither holds a letter or digit.
 */
fun markOf(letter: String, color: String, name: String): OrgMark? {
    // Callers pass a swatch from OrgsWords.COLORS, so every swatch there must also be in
    // OrgMark.COLORS, or this precondition fails.
    pre(color in OrgMark.COLORS) { "a colour of the palette" }
    // For example, letter "" and name "  4th floor" give "4", and letter "é" gives "É". A name
    // such as "--" with an empty letter gives null, so the org gets no mark.
    val glyph = letter.trim().firstOrNull { it.isLetterOrDigit() }
        ?: name.trim().firstOrNull { it.isLetterOrDigit() }
        ?: return null
    return OrgMark(glyph.uppercaseChar().toString(), color)
}

/** The plan rows: the title, the text, and the agreed decision model. */
@Composable
fun PlanRows(plan: OrgView.Plan) {
    val colors = Chief.colors
    Column(
        Modifier.fillMaxWidth().chiefCard(colors).padding(Tokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        ChiefText(
            plan.title,
            style = ChiefType.uiStrong,
            color = colors.text,
            modifier = Modifier.semantics { heading() },
        )
        ChiefText(plan.text, style = ChiefType.small, color = colors.textSecondary)
        // The agreed decision model.
        ChiefText(plan.decisionModel, style = ChiefType.small, color = colors.text)
    }
}
