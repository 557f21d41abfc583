package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.TemplateAct
import ai.selrira.chief.client.places.TemplateQuestion

import java.time.ZoneId

// Send an answer by hand: the coach's exact words under a question.

internal suspend fun sendAnswerSaid(model: CapGalleryModel, q: TemplateQuestion, said: String) {
    // The zone is read on each send, so answers follow any device zone change.
    model.act(
        TemplateAct.Answer(
            question = q.id,
            text = said,
            // The device's timezone id.
            deviceZone = ZoneId.systemDefault().id,
        ),
    )
}
