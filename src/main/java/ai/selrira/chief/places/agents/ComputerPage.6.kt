package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentDetail
import ai.selrira.chief.client.places.AgentKey
import ai.selrira.chief.client.places.ComputerView
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Sheet with a computer's permissions: a list of parts, each opening its own view
 * (reach, sandboxed runs, shared folders and shell).
 */
@Composable
internal fun PermissionsSheet(
    view: ComputerView,
    detail: AgentDetail?,
    keys: GrantKeys,
    grantRead: Boolean,
    list: List<AgentKey>,
    model: AgentsModel,
    api: ChiefApi,
    links: AgentsLinks,
    act: (suspend () -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = Chief.colors
    // Keyed on the device, so another computer starts again at the list.
    val deviceId = view.deviceId
    var part = remember(deviceId) { mutableStateOf(PermissionsPart.LIST) }

    ChiefSheet(ComputerWords.permissionsOn(view.name), null, onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.s4),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        ) {
            // Back returns to the list without closing the sheet; it is never shown on the list
            // itself.
            if (part.value != PermissionsPart.LIST) {
                ChiefButton({ part.value = PermissionsPart.LIST }, ButtonKind.QUIET, true) {
                    ChiefText("Back", ChiefType.compact, Chief.colors.text)
                }
            }
            when (part.value) {
                PermissionsPart.LIST -> AgentsCard {
                    // The state holder is passed in so list rows can switch the part themselves.
                    PermissionsCards(view, keys, list, grantRead, part)
                }
                PermissionsPart.SHARED -> SharedPart(view, links, api)
                PermissionsPart.REACH -> {
                    // Reach needs both the agent and its grant.
                    val agentId = view.agentId?.takeIf { detail?.grant != null }
                    // If either the agent or its grant is missing, a read-only summary built from
                    // grantRead is shown instead.
                    if (agentId != null) {
                        Reach(
                            agentId,
                            view.name,
                            keys,
                            word = null,
                            assumeAll = false,
                            asksFirst = null,
                            list,
                            model,
                            api,
                            act,
                        )
                    } else {
                        AgentsGroupLabel("Connections it can reach", null)
                        AgentsCard {
                            GrantReadNote(grantRead, c)
                        }
                    }
                }
                // With no sandbox on the view, this part shows only the Back button.
                PermissionsPart.SANDBOX -> view.sandbox?.let { SandboxedRuns(it, view.name) }
            }
        }
    }
}

/**
 * Shared folders and shell of a computer, the agents' trusted folders on it and its
 * synced folders.
 */
@Composable
fun SharedPart(view: ComputerView, links: AgentsLinks, api: ChiefApi) {
    val c = Chief.colors
    val shared = view.shared
    AgentsGroupLabel("Shared folders & shell", null)
    AgentsCard {
        (shared?.folders ?: emptyList()).forEach { cap ->
            CardRow(cap.label, cap.folders.joinToString(", ").takeIf { it.isNotEmpty() }) {
                links.openCap(cap.capId)
            }
        }
        // Covers both a missing shared block and an empty folder list.
        if (shared?.folders.isNullOrEmpty()) {
            ChiefText(
                "No folder is shared from here. You make a folder's cap yourself.",
                ChiefType.small,
                c.textSecondary,
            )
        }
        // State first, in its own color; what it stands for second, underneath.
        // Without shell words from the computer, a plain notice stands in.
        val words = shared?.shellWords ?: "Chief couldn't read this just now."
        // Splits at the first ": " only. For example, "Shell: bash -l" gives label "Shell" and
        // described "bash -l". Without the delimiter, label is the whole text and described is
        // empty.
        val label = words.substringBefore(": ")
        val described = words.substringAfter(": ", missingDelimiterValue = "")
        // Any state other than exactly "on", including a null state, is shown as off.
        val on = shared?.shellState == "on"
        ChiefText(
            if (on) "Shell is on · Outside Chief's control" else "Shell is off",
            ChiefType.compact,
            color = if (on) c.warning else c.text,
        )
        // The colon is added only when a description follows, so a lone label never ends in ":".
        ChiefText(
            if (described.isEmpty()) label else "$label:",
            ChiefType.small,
            c.textSecondary,
        )
        if (described.isNotEmpty()) {
            // The description can be selected, so it can be copied.
            SelectionContainer {
                ChiefText(
                    described,
                    ChiefType.compact,
                    c.text.copy(alpha = 0.85f),
                )
            }
        }
    }

    // Folders ChatGPT trusts for agents' work on this computer, shown by path.
    if (view.agentFolders.isNotEmpty()) {
        AgentsGroupLabel("Agents' folders here", null)
        AgentsCard {
            view.agentFolders.forEach { path ->
                ChiefText(path, ChiefType.small, c.text)
            }
            ChiefText(
                "ChatGPT runs an agent's work here only in a folder it trusts.",
                ChiefType.small,
                c.textSecondary,
            )
        }
    }

    // Synced folders are always shown, even when there are no shared or agent folders.
    SyncedFoldersSection(deviceId = view.deviceId, api = api)
}
