package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.CollaboratorSuggestion
import ai.selrira.chief.client.places.CollaboratorsRead
import androidx.compose.runtime.Composable

/** Renders one suggested collaborator as a [CollaboratorRow]. */
fun CollaboratorRowItem(
    model: ProjectsModel,
    read: CollaboratorsRead,
): @Composable (CollaboratorSuggestion) -> Unit = { person ->
    CollaboratorRow(model, person, read.invites)
}
