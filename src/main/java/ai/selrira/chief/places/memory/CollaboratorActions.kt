/*
 * Lays out the action buttons for one collaborator suggestion inside a flow row. Each click runs
 * model.act with a chooseCollaborator call that carries the matching CollaboratorChoice, and every
 * button is disabled while working is true.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.CollaboratorChoice
import ai.selrira.chief.client.places.CollaboratorSuggestion
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ButtonText
import ai.selrira.chief.theme.ChiefButton

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/** Invite (when allowed), dismiss, and one "same as" button per matching collaborator. */
@Composable
fun FlowRowScope.CollaboratorActions(invites: Boolean, model: ProjectsModel, person: CollaboratorSuggestion, working: Boolean) {
    // The invite button appears only when invites is true, and its label comes from the
    // suggestion's own invite text.
    if (invites) ChiefButton(
        onClick = { model.act { chooseCollaborator(person, CollaboratorChoice.INVITE) } },
        kind = ButtonKind.SECONDARY,
        true,
        enabled = !working,
    ) { ButtonText(person.invite) }
    ChiefButton(
        onClick = { model.act { chooseCollaborator(person, CollaboratorChoice.DISMISS) } },
        kind = ButtonKind.QUIET,
        true,
        enabled = !working,
    ) { ButtonText("Dismiss") }
    // Adds one SAME button per entry in same, passing that entry's key; an empty list adds no
    // buttons.
    person.same.forEach { sibling ->
        ChiefButton(
            onClick = { model.act { chooseCollaborator(person, CollaboratorChoice.SAME, sibling.key) } },
            kind = ButtonKind.QUIET,
            true,
            enabled = !working,
        ) { ButtonText(sibling.label) }
    }
}
