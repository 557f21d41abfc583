package ai.selrira.chief.places.caps

// Tap to read the set-up again: asks the model for a fresh read.

internal suspend fun rereadGallery(model: CapGalleryModel) {
    // Unlike the other taps, this sends no TemplateAct to the model.
    model.reread()
}
