/*
 * Draws the connections page inside a column: an ask bar and tip note, then one of four states
 * chosen from the model's failure, phase and the sections it reports for the current time. With no
 * sections, a failure shows an error note and a retry button that reloads in the caller's scope. A
 * finished load with no sections shows an empty panel and the catalogue, and anything else shows a
 * working message. With sections, accounts and agents are narrowed to the chosen org and to rows
 * the undo holder does not hide, computers are kept when any of their rows is in scope, and each
 * non-empty group gets a counted section.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.places.manage.AskChiefBar
import ai.selrira.chief.places.manage.ManageTips
import ai.selrira.chief.places.manage.ManageTipNote
import ai.selrira.chief.places.manage.ManageWords
import ai.selrira.chief.shell.LocalOrgChoice
import ai.selrira.chief.shell.OrgScopeNote
import ai.selrira.chief.shell.Place
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageEmptyPanel
import ai.selrira.chief.theme.ManageList
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.UndoHolds

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ConnectionsListPageColumn(
    tips: ManageTips,
    model: KeysModel,
    browser: KeysBrowser,
    scope: CoroutineScope,
    next: KeyNoteNext?,
    removal: UndoHolds,
) {
    AskChiefBar(ManageWords.CONNECTIONS_ASK)
    ManageTipNote(
        tips,
        Place.KEYS
    )

    val failure = model.failure
    // The sections are recomputed on every composition from the current time, and whether they are
    // empty decides the whole page before failure or phase is checked.
    val sections = model.sections(rightNow())
    when {
        sections.isEmpty -> when {
            // Failure is tested before phase, so a failed load with no sections shows the retry
            // path, never the empty panel.
            failure != null -> {
                KeysActivity(
                    model,
                    open = { browser.open(it, "it") }
                )
                KeyNoteView(
                    KeyNotice.failure(failure),
                    open = { browser.open(it, "it") },
                    null
                )
                ChiefButton(
                    onClick = { scope.launch { model.load() } },
                    ButtonKind.SECONDARY,
                    enabled = true,
                ) {
                        ChiefText(
                            text = "Try again",
                            style = ChiefType.small,
                            color = Chief.colors.textMuted
                        )
                }
            }

            // Only a finished load with no sections counts as empty; every earlier phase falls
            // through to the working view.
            model.phase == KeysModel.Phase.LOADED -> {
                KeysActivity(
                    model,
                    next,
                    open = { browser.open(it, "it") }
                )
                ManageEmptyPanel(
                    Place.KEYS.empty.title,
                    Place.KEYS.empty.message
                )
                KeyCatalogue(
                    model,
                    browser,
                    scope,
                    done = {}
                )
            }

            else -> {
                KeysActivity(
                    model,
                    open = { browser.open(it, "it") }
                )
                KeyWorkingView("Reading your connections\u2026")
            }
        }

        else -> {
            KeysActivity(
                model,
                next,
                open = { browser.open(it, "it") }
            )
            // the list stays as last read; the failure is only noted above it
            if (failure != null) {
                KeyNoteView(
                    KeyNotice(
                        "These are your connections as last read. " + failure.message,
                        KeyNotice.Tone.WARN
                    ),
                    null,
                    null
                )
            }

            OrgScopeNote()

            // keeps only the rows of the chosen org; with no choice every row stays
            val org = LocalOrgChoice.current
            // The filter is rebuilt only when the chosen org changes; with org null rows pass
            // unchanged, otherwise only rows whose summary org the org keeps.
            val inScope: (List<KeyRow>) -> List<KeyRow> = remember(org) {
                { rows ->
                    when (org) {
                        null -> rows
                        else -> rows.filter { org.keeps(it.summary.org) }
                    }
                }
            }
            val acts = connectionActs(model, browser, scope, removal)
            val accounts =
                inScope(sections.accounts).filter { !removal.hides(removalRef(it)) }
            val agents = inScope(sections.agents).filter { !removal.hides(removalRef(it)) }

            if (accounts.isNotEmpty()) {
                ManageSection(
                    title = ConnectionsWordsGroup.ACCOUNTS,
                    count = accounts.size
                ) {
                    accountRowsContent(accounts, acts)
                }
            }
            if (agents.isNotEmpty()) {
                ManageSection(
                    title = ConnectionsWordsGroup.AGENTS,
                    count = agents.size
                ) {
                    agentRowsContent(agents, acts)
                }
            }

            // Computers are filtered by org only, never by removal, and the count is of computers,
            // not rows: with two computers, one whose rows all belong to another org, the count is
            // 1.
            val machines =
                sections.computers.filter { inScope(it.rows).isNotEmpty() }
            if (machines.isNotEmpty()) {
                ManageSection(
                    title = ConnectionsWordsGroup.COMPUTERS,
                    count = machines.size
                ) {
                    computerRowsContent(machines, model)
                }
            }

            // This footer appears only when there are sections to list.
            ChiefText(
                text = "Everything a connection does is in Activity. Sharing one into a space never shares your private conversations.",
                style = ChiefType.small,
                color = Chief.colors.textMuted
            )
        }
    }
}

/** The headings of the list's sections. */
internal object ConnectionsWordsGroup {
    const val ACCOUNTS = "Accounts"
    const val AGENTS = "Agents"
    const val COMPUTERS = "Computers"
}

/** The accounts section's rows, keyed by handle. */
@Composable
private fun accountRowsContent(accounts: List<KeyRow>, acts: ConnectionActs) {
    // The list keys each account row by its handle.
    ManageList(accounts, { it.handle }) { row -> ConnectionRowView(row, acts) }
}

/** The agents section's rows, keyed by handle. */
@Composable
private fun agentRowsContent(agents: List<KeyRow>, acts: ConnectionActs) {
    ManageList(agents, { it.handle }) { row -> ConnectionRowView(row, acts) }
}

/** The computers section's rows, keyed by the device's name in any case; each opens its computer. */
@Composable
private fun computerRowsContent(computers: List<ComputerRow>, model: KeysModel) {
    // Keys are lowercased with Locale.ROOT so they do not change with the device locale: "Desk"
    // and "desk" give the same key, while the click still passes the device name as written.
    ManageList(computers, { it.device.lowercase(Locale.ROOT) }) { computer ->
        ComputerRowView(computer.facts) { model.openComputer(computer.device) }
    }
}
