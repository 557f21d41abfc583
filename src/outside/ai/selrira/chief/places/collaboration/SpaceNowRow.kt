package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.places.spaces.OlderWorkRow
import androidx.compose.runtime.Composable

/** A space finished-work row: the same row older work uses, with the co-ownership line when present. */
@Composable
fun SpaceNowRow(work: CollaborationParticipant, model: CollaborationModel, now: Long, open: (CollaborationParticipant) -> Unit) {
    val who = UnderWayWords.whoShort(work, model.machine(work))
    // Null when the model has no overlaps entry for this work's id, so no co-ownership line is
    // shown.
    val overlap = model.overlaps[work.id]?.let { UnderWayWords.alsoInYourWork(it) }
    OlderWorkRow(work = work, who = who, now = now, overlap = overlap, open = { open(work) })
}
