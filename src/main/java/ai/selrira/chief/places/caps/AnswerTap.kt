package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.TemplateAct
import ai.selrira.chief.client.places.TemplateQuestion

// Tap a fork in a step's question: answers it with the tap's value.

internal suspend fun answerTap(model: CapGalleryModel, q: TemplateQuestion, tap: TemplateQuestion.Tap) {
    // The tap's value is sent, not the label the button shows.
    model.act(TemplateAct.Answer(q.id, tap.value))
}
