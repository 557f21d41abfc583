package ai.selrira.chief.client.places

import java.time.Instant

/** One thing waiting on the owner, as GET /waiting answers it. */
class WaitingItem(
    val id: String,
    val kind: String,
    val who: WaitingWho,
    val title: String,
    val detail: String?,
    val at: Instant?,
    /** A same-site path that opens it. */
    val href: String?,
    val actions: List<WaitingAction>,
    val card: WaitingCard?,
    /** Held (snoozed) until then. */
    val heldUntil: Instant?,
    /** It counts towards the total. */
    val counted: Boolean,
    /** Where in the app it belongs; only counted items have one. */
    val place: WaitingPlaceRef?,
    val dueAt: Instant?,
    val org: WaitingOrg?,
    /** Why it waits on the owner. */
    val why: String?,
)
