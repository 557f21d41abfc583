package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.AnsweredLine
import ai.selrira.chief.client.places.TemplateAct

// Tap the pencil on a heard answer: sends an Edit act for its question.

internal suspend fun editHeardAnswer(model: CapGalleryModel, heard: AnsweredLine) {
    // Only the question is sent; the heard answer's other fields are dropped.
    model.act(TemplateAct.Edit(heard.question))
}
