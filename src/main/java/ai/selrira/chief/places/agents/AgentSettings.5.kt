package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentEdit
import ai.selrira.chief.client.places.AgentKind
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** What an agent does, and the words it must not break. */
@Composable
fun JobPane(
    page: AgentPageModel,
    model: AgentsModel,
    api: ChiefApi,
    agent: AgentSummary,
    done: () -> Unit,
) {
    pre(agent.agentKind == AgentKind.STANDING) { "only a standing agent has a job" }
    val colors = Chief.colors
    val scope = rememberCoroutineScope()
    val detail = page.detail
    // These three `remember` blocks take no keys, so the originals are fixed at first composition;
    // later changes to `page.detail` do not reset them.
    val originalPurpose = remember { detail?.purpose ?: agent.purpose ?: "" }
    val originalStanding =
        remember { (detail?.standingWords ?: emptyList()).joinToString("\n\n") }
    val originalRules =
        remember { (detail?.ownerRules ?: emptyList()) + (detail?.agentNotes ?: emptyList()) }

    var purpose by remember { mutableStateOf(originalPurpose) }
    var standing by remember { mutableStateOf(originalStanding) }

    val standingEdit = StandingWordsEdit(standing, originalRules)
    val firstSplit = standingEdit.splits.firstOrNull()
    // Checks run in this order and only the first failure is shown, so a blank purpose hides any
    // split or length problem.
    val whyWeCannotSave = when {
        purpose.isBlank() -> "Say what it does."
        purpose.trim().length > 300 -> "What it does may hold up to 300 characters."
        firstSplit != null -> StandingWordsEdit.splitWords(firstSplit)
        standing.length > 40_000 -> "At most 40000 characters; this has ${standing.length}."
        else -> null
    }
    val edit = if (whyWeCannotSave == null) {
        AgentEdit(
            purpose = purpose.trim().takeUnless { it == originalPurpose.trim() },
            responsibilities = standingEdit.text.takeUnless { standing == originalStanding },
        )
    } else {
        null
    }
    // Keyed on `edit`, so a click always saves the text current at the last recomposition.
    val revised = remember(edit, scope, page, api, agent, model, done) {
        {
            if (edit != null && !edit.isEmpty) {
                scope.launch {
                    page.saveSettings(edit, api, agent, model)
                    // The pane closes only once the save landed.
                    if (page.notice?.ok == true) done()
                }
            }
        }
    }

    ChiefText("What it does", ChiefType.compact, colors.text)
    ChiefField(
        value = purpose,
        onValueChange = { purpose = it },
        label = "What it does",
        modifier = Modifier.fillMaxWidth(),
    )

    ChiefText(
        "Your standing words",
        ChiefType.compact,
        colors.text,
        Modifier.padding(top = Tokens.Space.s2),
    )
    AgentsEditor(
        text = standing,
        onChange = { standing = it },
        placeholder = "Your standing words",
        minHeight = 140.dp,
    )
    ChiefText(
        "One rule per paragraph. Removed ones are revoked, and their history stays.",
        ChiefType.small,
        colors.textSecondary,
    )
    whyWeCannotSave?.let { ChiefText(it, ChiefType.small, colors.danger) }

    // Only failed notices appear, and they are selectable so the text can be copied.
    page.notice?.takeUnless { it.ok }?.let {
        SelectionContainer { ChiefText(it.words, ChiefType.small, colors.danger) }
    }
    ChiefButton(
        onClick = revised,
        kind = ButtonKind.PRIMARY,
        fullWidth = true,
        enabled = edit != null && !edit.isEmpty && !page.busy.contains("edit") &&
            detail?.revision != null,
    ) {
        ChiefText("Save", ChiefType.compact, Chief.colors.text)
    }
}

@Composable
fun RowGlyph(icon: ChiefIcon) {
    Glyph(icon, size = 32.dp)
}
