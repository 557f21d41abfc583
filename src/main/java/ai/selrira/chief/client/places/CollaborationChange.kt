package ai.selrira.chief.client.places

/** A change to a collaboration's participants: one upserted, or one withdrawn by id. */
sealed class CollaborationChange {
    data class Upsert(val participant: CollaborationParticipant) : CollaborationChange()
    /**
     * Carries only the id, since withdrawal needs no participant data.
     */
    data class Withdraw(val id: String) : CollaborationChange()
}
