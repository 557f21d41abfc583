package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.AnsweredLine
import ai.selrira.chief.client.places.TemplateAct

// Tap the pencil on a filled line: sends an Edit act for its question.

internal suspend fun editLine(model: CapGalleryModel, line: AnsweredLine) {
    // This is the same act as for a heard answer; only the line's question is sent.
    model.act(TemplateAct.Edit(line.question))
}
