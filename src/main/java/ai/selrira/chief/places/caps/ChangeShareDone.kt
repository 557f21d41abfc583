package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

/**
 * Change how the cap is shared: make or stop its link, end or decide an introduction, or
 * remove a guest's agent.
 *
 * Returns the sentence that names what actually happened.
 */
suspend fun changeShareDone(change: CapsModel.ShareChange, api: CapsApi, capId: String): String =
    when (change) {
        is CapsModel.ShareChange.Make -> {
            api.share(capId)
            "Its share link is live. Whoever opens it and gives a name talks with you."
        }
        is CapsModel.ShareChange.Stop -> {
            api.stopShare(capId)
            "The link is stopped. Nobody new comes in; everyone who did keeps their conversation."
        }
        is CapsModel.ShareChange.End -> {
            // Ending and deciding an introduction act on the person's id, not on the cap's id.
            api.endIntroduction(change.person.id)
            "${change.person.name} is out. Their address, code and sessions have ended."
        }
        is CapsModel.ShareChange.Decide -> {
            api.decideIntroduction(change.person.id, change.admit)
            if (change.admit) "${change.person.name} is in."
            else "${change.person.name} isn't let in."
        }
        is CapsModel.ShareChange.RemoveAgent -> {
            val removed = api.removeGuestAgent(change.spaceId, change.person.id, change.agent.id)
            // When the network answers with its own sentence, that one is returned; the fixed
            // sentence is used only when it answers null.
            removed ?: "${change.agent.label} is out."
        }
    }
