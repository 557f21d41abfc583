package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.NeedState
import ai.selrira.chief.client.places.TemplateAct

// Pick a key for a need: sends the need with the chosen key id as a Key act.

internal suspend fun actNeedKey(model: CapGalleryModel, need: NeedState, id: String) {
    // Only need.need travels with the id, which is sent unchanged.
    model.act(TemplateAct.Key(need.need, id))
}
