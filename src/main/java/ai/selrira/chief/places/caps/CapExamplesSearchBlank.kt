package ai.selrira.chief.places.caps

/** An empty search with no kind; the flags keep their defaults. */
suspend fun searchBlank(model: CapGalleryModel) = model.search("", null)
