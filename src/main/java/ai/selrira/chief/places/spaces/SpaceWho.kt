/*
 * Shows a Compose panel for adding an agent to one Space. The panel has a heading with a Done
 * button, then either the level steps for a staged agent or the add-agent flow, and last any
 * pending notice from the model. The flow's level-steps door stages an agent, which swaps the flow
 * for SpaceLevelSteps. The back link clears the stage and brings the flow back with the choices it
 * kept.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.AddChoices
import ai.selrira.chief.client.places.SpacePeople
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.agents.AddAgentDoors
import ai.selrira.chief.places.agents.AddAgentFlow
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.shell.LocalMakeAgentFor
import ai.selrira.chief.shell.LocalOpenAgentReview
import ai.selrira.chief.shell.LocalOpenSitePage
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading

/**
 * Picks an agent to add to [space]. Once a role is staged, the level steps replace the add flow
 * until the user goes back.
 */
@Composable
fun SpaceAddAgentPicker(
    spaces: SpacesModel,
    space: String,
    here: SpacePeople,
    start: SpaceLevelStart?,
    close: () -> Unit,
    leave: () -> Unit,
) {
    // A roster belonging to another Space, or a blank Space id, fails this check before anything
    // is drawn.
    pre(space.isNotBlank() && here.spaceId == space) { "the exact Space roster is added to" }
    val colors = Chief.colors
    val makeAgentFor = LocalMakeAgentFor.current
    val openReview = LocalOpenAgentReview.current
    val openSitePage = LocalOpenSitePage.current
    // Restaged whenever the Space or the requested start changes.
    var staged by remember(space, start) { mutableStateOf(start) }
    // Choices reset when the Space changes.
    var added by remember(space) { mutableStateOf<AddChoices?>(null) }
    val name = spaces.name(space)
    // When this is null and nothing is staged, only the heading and any notice are shown.
    val api = spaces.addAgentApi()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Tokens.Space.s3)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChiefText(
                "Add an agent to $name",
                ChiefType.heading.at(19f),
                colors.text,
                Modifier.weight(1f).semantics { heading() },
            )
            // The minimum height keeps the Done tap area at the target size even though its text
            // is small.
            Box(
                Modifier.heightIn(min = Tokens.Size.target)
                    .clickable(role = Role.Button, onClick = close)
                    .padding(horizontal = Tokens.Space.s2),
                contentAlignment = Alignment.Center,
            ) { ChiefText("Done", ChiefType.uiStrong.at(16f), colors.accentText) }
        }
        // The local copy is needed because a delegated var cannot be smart-cast, so the branch
        // below can pass a non-null start.
        val s = staged
        if (s != null) {
            ChiefText(
                "\u2039 Add an agent to $name",
                ChiefType.small.at(14f),
                colors.accentText,
                Modifier.heightIn(min = Tokens.Size.target)
                    .clickable(role = Role.Button) { staged = null },
            )
            SpaceLevelSteps(
                spaces,
                space,
                here,
                query = "",
                start = s,
            )
        } else if (api != null) {
            // A null agent from levelSteps is ignored, so staging never clears itself there. Each
            // door that leaves the panel calls leave before it opens the next page or draft.
            val doors =
                AddAgentDoors(
                    levelSteps = { agent, _ -> if (agent != null) staged = SpaceLevelStart(agent, "here") },
                    makeNew = {
                        leave()
                        makeAgentFor(space)
                    },
                    openReview = { draft ->
                        leave()
                        openReview(draft)
                    },
                    open = { url ->
                        leave()
                        openSitePage(url)
                    },
                    done = { _ ->
                        close()
                    },
                )
            // Handing back the kept choices restores the flow's state after the user returns from
            // level steps. The choices are only lost when the Space changes.
            AddAgentFlow(
                api = api,
                spaceId = space,
                doors = doors,
                initialChoices = added,
                keep = { added = it },
            )
        }
        // The notice shows under either branch, and its Done action clears it on the shared model
        // rather than locally.
        spaces.notice?.let { ChatNote(it, action = "Done", onAction = { spaces.notice = null }) }
    }
}
