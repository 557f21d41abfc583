package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.TemplateAct

// Tap the edit pencil: sends an Edit act for the earlier question.

internal suspend fun editBefore(model: CapGalleryModel, before: String) {
    // The string goes through as is; nothing here checks it names a question.
    model.act(TemplateAct.Edit(before))
}
