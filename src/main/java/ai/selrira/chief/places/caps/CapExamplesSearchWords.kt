package ai.selrira.chief.places.caps

/** Searches for the given words, leaving every other option at its default. */
suspend fun searchWords(model: CapGalleryModel, words: String) = model.search(words)
