package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceTagChip

/** A chip filters by its own tag. */
private suspend fun chooseChipTag(
    spaces: SpacesModel,
    chip: SpaceTagChip,
) = spaces.chooseTag(chip.tag)
