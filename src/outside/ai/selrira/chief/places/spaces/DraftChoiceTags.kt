package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityDraft

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/**
 * Each choice of a draft as a tag; tapping one passes it to [SpaceSecurityModel.write].
 */
@Composable
internal fun FlowRowScope.DraftChoiceTags(
    draft: SecurityDraft,
    security: SpaceSecurityModel,
    space: String?,
    name: String,
    about: String,
) = draft.choices.forEach { choice ->
    TagChip(choice, false, false, { security.write(space, choice, name, about) })
}
