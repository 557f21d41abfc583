package ai.selrira.chief.places.caps

/** An empty search with both of the search's flags turned on. */
suspend fun searchAll(model: CapGalleryModel) =
  model.search("", null, true, true)
