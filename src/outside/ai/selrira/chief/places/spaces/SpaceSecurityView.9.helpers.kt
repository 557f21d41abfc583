/*
 * Private helpers for the space security screen: thin get and set wrappers over MutableState
 * holders for draft text, asker and action, factories that make those holders, semantics helpers
 * that mark headings, and calls that pass work on to the models. The getters and setters only read
 * or write .value, so callers handing in the same holder share one value. The space check launcher
 * returns before the check itself runs.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.BackHandler
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.places.chat.NoteTone
import ai.selrira.chief.shell.LocalOpenAccess
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ai.selrira.chief.client.places.SecurityChange
import ai.selrira.chief.client.places.SecurityPanel
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.StatePill
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import ai.selrira.chief.client.places.SecurityView
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.client.places.SecurityDraft
import ai.selrira.chief.theme.ChiefField
import androidx.compose.runtime.remember
import ai.selrira.chief.client.places.SecurityGroup
import ai.selrira.chief.client.places.SecurityUnapplied
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Alignment
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import ai.selrira.chief.client.places.SecurityEntry
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import ai.selrira.chief.client.places.SecurityRow
import ai.selrira.chief.guard.Switch
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.shell.LocalOpenPlace
import ai.selrira.chief.theme.Tokens.Size
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.semantics.Role
import androidx.compose.material3.Text
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

/**
 * In a composable, reading .value here subscribes that composable to later changes of the holder,
 * so it redraws when a setter writes a new value.
 */
private fun securityDraftText(s: MutableState<String>) = s.value
private fun screenAskerText(s: MutableState<String>) = s.value
/**
 * Null means no action is chosen, which is the starting value that newActionState gives.
 */
private fun screenActionText(s: MutableState<String?>) = s.value
private fun tryItAsker(s: MutableState<String>) = s.value
private fun tryItAction(s: MutableState<String?>) = s.value
private fun defaultSpaceName(): String = "a space"
/**
 * Each call makes a new holder that starts at the empty string, so holders made by separate calls
 * never share text.
 */
private fun newAskerState(): MutableState<String> = mutableStateOf("")
/**
 * The action holder starts at null, not an empty string, so having no action stays distinct from
 * having an action with an empty name.
 */
private fun newActionState(): MutableState<String?> = mutableStateOf<String?>(null)
/**
 * Writing .value notifies anything that read this holder, such as a composable showing the draft.
 */
private fun setSecurityDraftText(s: MutableState<String>, v: String) { s.value = v }
private fun setScreenAskerText(s: MutableState<String>, v: String) { s.value = v }
private fun setScreenActionText(s: MutableState<String?>, v: String?) { s.value = v }
private fun setTryItAsker(s: MutableState<String>, v: String) { s.value = v }
private fun setTryItAction(s: MutableState<String?>, v: String?) { s.value = v }
/**
 * Only the note is set to null; no other state on the model is touched.
 */
private fun clearNote(m: SpaceSecurityModel) { m.note = null }
/**
 * Marking the node as a heading lets screen readers jump between sections; the unapplied and
 * right-now helpers below do the same for their own sections.
 */
private fun spaceHeadingSemantics(s: SemanticsPropertyReceiver) { s.heading() }
/**
 * Returns at once; the check runs later on model.scope.
 */
private fun launchSpaceCheck(model: SpacesModel, security: SpaceSecurityModel, space: String) {
    // The coroutine belongs to model.scope, not to the security model, so its lifetime follows
    // that scope, and any failure in checkSpace surfaces there instead of reaching this caller.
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
/**
 * The edited text goes to the holder unchanged; nothing is trimmed or checked on the way.
 */
private fun onAskerChanged(s: MutableState<String>, v: String) { setScreenAskerText(s, v) }
/**
 * Passing null clears the chosen action, putting the holder back to its starting value.
 */
private fun onActionChanged(s: MutableState<String?>, v: String?) { setScreenActionText(s, v) }
private fun unappliedHeadingSemantics(s: SemanticsPropertyReceiver) { s.heading() }
private fun rightNowHeadingSemantics(s: SemanticsPropertyReceiver) { s.heading() }
/**
 * The key and phrase go to launchUse unchanged; what runs, and when, is up to the model.
 */
private fun launchRightNowUse(
    m: SpaceSecurityModel,
    key: String,
    phrase: String
) { m.launchUse(key, phrase) }

