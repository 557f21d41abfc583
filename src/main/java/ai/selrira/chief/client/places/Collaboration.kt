package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

import kotlinx.serialization.json.JsonElement

/**
 * Exactly 26 uppercase letters or digits, with I, L, O and U left out.
 */
internal val spaceIdPattern = Regex("""^[0-9A-HJKMNP-TV-Z]{26}$""")
internal val requestIdPattern = Regex("""^msg-[a-f0-9]{32}$""")
internal val askKeyPattern = Regex("""^[A-Za-z0-9_.:-]{8,160}$""")

val ChiefApi.collaboration: CollaborationApi get() = CollaborationApi(tools)

/** Reads a string field whose UTF-8 size is at most [cap] bytes; [required] rejects an empty one. */
internal fun JsonElement.word(path: String, cap: Int, required: Boolean = true): String {
    val value = this[path]?.string
    // The cap counts UTF-8 bytes, not characters: "héllo" is 5 characters but 6 bytes. A missing
    // field fails as well.
    if (value == null || (required && value.isEmpty()) || value.toByteArray(Charsets.UTF_8).size > cap) {
        throw ChiefError.unreadable("chief_collaboration_list")
    }
    return value
}

internal fun JsonElement.optionalWord(path: String, cap: Int): String? {
    val child = this[path]
    // An absent field and a JSON null both give no value. A present value may be empty but still
    // fails over the cap.
    if (child == null || child.isNull) {
        return null
    }
    return this.word(path, cap, required = false)
}

/**
 * For each participant outside the viewer's own context, the resources they
 * share with the viewer's own participants, keyed by participant id.
 *
 * Two of one person's own assistants are never an overlap between people —
 * a person does not clash with herself.
 */
internal fun collaborationOverlaps(
    rows: List<CollaborationParticipant>,
    resourcesOf: (CollaborationParticipant) -> List<CollaborationResource>,
): Map<String, List<CollaborationResource>> {
    // Ids of every resource held by any of the viewer's own participants.
    val mine = rows
        .filter { it.viewerOwnsContext }
        .flatMap { resourcesOf(it) }
        .map { it.id }
        .toSet()
    // Participants who share nothing are dropped, so every key maps to a non-empty list.
    val overlaps = rows
        .filterNot { it.viewerOwnsContext }
        .associate { it.id to resourcesOf(it).filter { resource -> resource.id in mine } }
        .filterValues { it.isNotEmpty() }
    val others = rows.filterNot { it.viewerOwnsContext }.map { it.id }.toSet()
    // Postcondition: an overlap is always another person's work.
    check(ContractKind.POSTCONDITION, overlaps.keys.all { it in others }) {
        "an overlap is another person's work"
    }
    return overlaps
}

/** How many participants are active, and how many of those have an overlap. */
internal fun collaborationCounts(
    rows: List<CollaborationParticipant>,
    overlaps: Map<String, List<CollaborationResource>>,
    seenBefore: Long,
): CollaborationSummary {
    // Both counts cover active participants only, so an inactive participant's overlap is not
    // counted.
    val active = rows.filter { it.active(seenBefore) }
    return CollaborationSummary(active.size, active.count { it.id in overlaps })
}
