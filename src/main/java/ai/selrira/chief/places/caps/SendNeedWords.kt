package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.NeedState
import ai.selrira.chief.client.places.TemplateAct

// Tap Done with typed words: sends the coach's exact words for the need.

internal suspend fun sendNeedWords(model: CapGalleryModel, need: NeedState, said: String) {
    // The words go through untrimmed, and with no timezone, unlike typed answers.
    model.act(TemplateAct.KeyWords(need.need, said))
}
