package ai.selrira.chief.places.spaces

import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun TryIt(model: SpacesModel, space: String) {
    val c = Chief.colors
    val security = model.security
    // Keyed by space, so both choices reset when the space changes but survive recreation; an
    // empty asker and a null action mean nothing has been picked yet.
    var asker by rememberSaveable(space) { mutableStateOf("") }
    var action by rememberSaveable(space) { mutableStateOf<String?>(null) }

    // Re-check whenever the question changes.
    LaunchedEffect(space, asker, action) { security.check(space, asker, action) }
    // Built from the same three values the effect passes to check, so the lookup finds the result
    // of the check just launched; it stays null until that entry lands in verdicts.
    val key = SpaceSecurityModel.verdictKey(space, asker, action)
    val verdict = security.verdicts[key]

    Column(
        Modifier.fillMaxWidth()
            .chiefCard(c)
            .padding(Tokens.Space.S4),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2),
        horizontalAlignment = Alignment.Start
    ) {
        ChiefText("Try it", ChiefType.subheading.at(15.5f), c.text, Modifier.semantics { heading() })

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.semantics { contentDescription = "Who is asking, for this check" }
        ) {
            // Selection is stored and compared by label text, so two entries sharing a label would
            // both show as selected.
            TryAsker.entries.forEach { who ->
                ReasonChip(who.label, asker == who.label) { asker = who.label }
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.semantics { contentDescription = "What they want to do, for this check" }
        ) {
            TryAction.entries.forEach { what ->
                ReasonChip(what.label, action == what.label) { action = what.label }
            }
        }

        if (verdict != null) {
            // Colour follows the verdict: can't, asks first, or anything else.
            ChiefText(
                verdict.words,
                ChiefType.uiStrong.at(14f),
                when (verdict.verdict) {
                    "cant" -> c.danger
                    "asks_you_first" -> c.accentText
                    else -> c.success
                }
            )
            // An empty reason is skipped rather than drawn as a blank line.
            if (verdict.why.isNotEmpty()) ChiefText(verdict.why, ChiefType.small.at(13.5f), c.textSecondary)
        } else if (security.unchecked != key) {
            ChatProgress("Checking…")
        }
    }
}

private fun securityDraftText(s: MutableState<String>) = s.value
private fun screenAskerText(s: MutableState<String>) = s.value
private fun screenActionText(s: MutableState<String?>) = s.value
private fun tryItAsker(s: MutableState<String>) = s.value
private fun tryItAction(s: MutableState<String?>) = s.value
private fun defaultSpaceName(): String = "a space"
private fun newAskerState(): MutableState<String> = mutableStateOf("")
private fun newActionState(): MutableState<String?> = mutableStateOf<String?>(null)
private fun setSecurityDraftText(s: MutableState<String>, v: String) { s.value = v }
private fun setScreenAskerText(s: MutableState<String>, v: String) { s.value = v }
private fun setScreenActionText(s: MutableState<String?>, v: String?) { s.value = v }
private fun setTryItAsker(s: MutableState<String>, v: String) { s.value = v }
private fun setTryItAction(s: MutableState<String?>, v: String?) { s.value = v }
private fun clearNote(m: SpaceSecurityModel) { m.note = null }
private fun spaceHeadingSemantics(s: SemanticsPropertyReceiver) { s.heading() }
/**
 * Returns at once; the check runs later on model.scope.
 */
private fun launchSpaceCheck(model: SpacesModel, security: SpaceSecurityModel, space: String) {
    model.scope.launch { security.checkSpace(space) }
}
/**
 * The talk is closed before the write, and done runs only after write returns.
 */
private fun closeAndWrite(
    m: SpaceSecurityModel,
    space: String,
    text: String,
    done: () -> Unit
) { m.closeTalk(); m.write(space, text); done() }
@Composable fun FlowRow2(content: @Composable () -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        content = { content() }
    )
}
private fun onAskerChanged(s: MutableState<String>, v: String) { setScreenAskerText(s, v) }
private fun onActionChanged(s: MutableState<String?>, v: String?) { setScreenActionText(s, v) }
private fun unappliedHeadingSemantics(s: SemanticsPropertyReceiver) { s.heading() }
private fun rightNowHeadingSemantics(s: SemanticsPropertyReceiver) { s.heading() }
private fun launchRightNowUse(
    m: SpaceSecurityModel,
    key: String,
    phrase: String
) { m.launchUse(key, phrase) }
