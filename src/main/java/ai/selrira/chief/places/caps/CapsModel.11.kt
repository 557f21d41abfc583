package ai.selrira.chief.places.caps

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.CapShareLink
import ai.selrira.chief.client.places.GuestAgent
import ai.selrira.chief.client.places.PublicCapAddress

// Nested types describing confirmation prompts, the detail and read outcome groups, the loading
// phase, and share changes.
class CapsModel() {

    /** The model's load phase. */
    sealed class Phase {
        /** Nothing requested yet. */
        object Idle : Phase()

        /** A load is in flight. */
        object Loading : Phase()

        /** The load failed with [error]. */
        data class Failed(val error: ChiefError) : Phase()

        /** The load finished. */
        object Loaded : Phase()
    }

    /**
     * The detail group's independent reads. Each renders on its own, so one failed read leaves
     * its neighbours intact.
     */
    class Detail(
        val uses: CapsOutcome,
        /** May be null when there is no hand-over read. */
        val handOver: CapsOutcome?,
        val page: CapsOutcome,
        val link: CapsOutcome,
        val suggestions: CapsOutcome,
    )

    /**
     * The reads a fetch runs together, handed back whole: one read failing is that read's
     * outcome, not its neighbours'.
     */
    data class Reads(
        val list: CapsOutcome,
        val held: CapsOutcome,
        val callable: CapsOutcome,
        val addresses: CapsOutcome,
        val directory: CapsOutcome,
        val runs: CapsOutcome,
    )

    /** A change to a share link that is waiting to be carried out. */
    sealed class ShareChange {
        data class End(val person: CapShareLink.Person) : ShareChange()
        /**
         * One type covers both answers to a pending person; admit picks which, so callers switch
         * on a single case.
         */
        data class Decide(val person: CapShareLink.Person, val admit: Boolean) : ShareChange()
        /**
         * Carries the agent and its space id along with the person, so the removal needs no lookup
         * once queued.
         */
        data class RemoveAgent(val person: CapShareLink.Person, val agent: GuestAgent, val spaceId: String) : ShareChange()

        /**
         * Objects carry no person: making or stopping the link acts on the link as a whole.
         */
        object Make : ShareChange()
        object Stop : ShareChange()
    }

    /**
     * What the destructive alert is confirming, carried whole so the confirmation acts on what
     * the alert showed.
     */
    sealed class Confirmation {
        data class Revoke(val item: CapItem) : Confirmation()
        /**
         * Same payload as Revoke; the separate type alone keeps the two actions apart.
         */
        data class RemoveHeld(val item: CapItem) : Confirmation()
        data class Unpublish(val address: PublicCapAddress) : Confirmation()
    }
}
