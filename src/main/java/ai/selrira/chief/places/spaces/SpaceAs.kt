/*
 * Compose UI for showing which org the user appears as in a space and for switching it. HostedLine
 * and HostedChip only draw the current words and call the given change callback. SpaceAsSheet
 * reads the org list from LocalOrgChoice, loading it when empty, and reads the space's current org
 * from chat.directory. Tapping a row that is not current launches spaces.changeAs on spaces.scope,
 * passing chat.refresh as its callback, and the sheet closes only when that call returns true.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.WorkOrg
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.shell.LocalOrgChoice
import ai.selrira.chief.shell.OrgMarkView
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The HOSTED LINE: "`words` · change" - the readable words first, then a tap target
 * that opens the switcher.
 */
@Composable
fun HostedLine(words: String, change: () -> Unit) {
    // The words must be non-empty, checked before anything is drawn.
    pre(words.isNotEmpty()) { "the line's words" }
    val colors = Chief.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4).padding(bottom = Tokens.Space.s1),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f, fill = false) lets the words shrink when space is short, leaving room for
        // "change" without stretching them across the row.
        ChiefText(words + " ·", ChiefType.small.at(12.5f), colors.textSecondary, Modifier.weight(1f, fill = false))
        // "change" stays a real tap target of at least the token size.
        Box(
            modifier = Modifier.heightIn(min = Tokens.Size.target)
                .clickable(role = Role.Button, onClick = change)
                .semantics { contentDescription = "Change who you're here as" },
            contentAlignment = Alignment.Center,
        ) { ChiefText("change", ChiefType.small.at(12.5f), colors.accentText) }
    }
}

/** Just the words, the whole chip tappable. */
@Composable
fun HostedChip(words: String, modifier: Modifier = Modifier, change: () -> Unit) {
    // Same precondition as HostedLine; here the words also open the content description, so a
    // screen reader hears them before the action.
    pre(words.isNotEmpty()) { "the line's words" }
    Box(
        modifier = modifier.heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = change)
            .semantics { contentDescription = "$words. Change who you're here as" },
        contentAlignment = Alignment.CenterEnd,
    ) { ChiefText(words, ChiefType.small.at(12.5f), Chief.colors.textSecondary, maxLines = 1) }
}

/**
 * The sheet for changing who you're here as in this space: title "You're here as", the lead
 * line, any notice, then one row per org. Picking an org goes through [SpacesModel.changeAs].
 */
@Composable
fun SpaceAsSheet(chat: ChatModel, spaceId: String, close: () -> Unit) {
    val colors = Chief.colors
    val spaces = chat.spaces
    // When no org choice is provided, choice is null: nothing is fetched and the card shows no
    // rows.
    val choice = LocalOrgChoice.current
    // Fetch the orgs only if nobody has loaded them yet.
    LaunchedEffect(choice) { if (choice != null && choice.orgs.isEmpty()) choice.read() }
    // If the directory or this space is not loaded, the name falls back to spaces.name(spaceId)
    // and currentOrgId stays null, so no row is marked current and every row is tappable.
    val space = chat.directory?.spaces?.firstOrNull { it.id == spaceId }
    val name = space?.row?.name ?: spaces.name(spaceId)
    val currentOrgId = space?.org?.id
    // Counts your live caps that are not given to anyone.
    val brought = spaces.details[spaceId]?.caps.orEmpty().count { it.yours && it.givenTo == null && it.live }
    ChiefSheet(title = "You're here as", subtitle = name, onDismiss = close) {
        Column(
            Modifier.padding(horizontal = Tokens.Space.s4),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        ) {
            // The count of brought caps goes into the lead line; for example, two such caps calls
            // lead(name, 2).
            ChiefText(SpaceAsWords.lead(name, brought), ChiefType.small, colors.textSecondary)
            spaces.notice?.let { ChiefText(it, ChiefType.small, colors.text) }

            // A 1dp divider precedes every row but the first, so three orgs give two dividers.
            Column(Modifier.fillMaxWidth().chiefCard(colors)) {
                (choice?.orgs ?: emptyList()).forEachIndexed { i, org ->
                    if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(colors.line))
                    AsRow(org, isCurrent = org.id == currentOrgId) {
                        // changeAs receives chat.refresh() as a lambda to run; close() runs only
                        // on a true result, so on false the sheet stays open.
                        spaces.scope.launch { if (spaces.changeAs(spaceId, org.id) { chat.refresh() }) close() }
                    }
                }
            }
        }
    }
}

/**
 * One org row: the current org's row has its click disabled, so picking it again does nothing, and
 * it adds the SpaceAsWords.current line beneath the title.
 */
@Composable
private fun AsRow(org: WorkOrg, isCurrent: Boolean, onClick: () -> Unit) {
    val colors = Chief.colors
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .clickable(enabled = !isCurrent, role = Role.Button, onClick = onClick)
            .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s2),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An org without a mark gets an empty 16dp box, so the leading slot is never left out.
        org.mark?.let { OrgMarkView(it, org.title) } ?: Box(Modifier.size(16.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            ChiefText(org.title, ChiefType.uiStrong, colors.text, maxLines = 1)
            if (isCurrent) ChiefText(SpaceAsWords.current(org.title), ChiefType.small.at(13f), colors.textMuted)
        }
    }
}
