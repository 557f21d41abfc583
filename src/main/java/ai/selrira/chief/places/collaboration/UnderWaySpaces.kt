package ai.selrira.chief.places.collaboration

import ai.selrira.chief.client.places.CollaborationParticipant
import ai.selrira.chief.client.places.SpaceSummary
import ai.selrira.chief.client.places.collaborationOverlaps
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.places.collaboration.UnderWaySpaces.Read

/**
 * 86,400,000 ms, the age limit for inactive work to still count as current.
 */
private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

/**
 * All the work under way across the spaces, section-shaped.
 *
 * Fetching is the caller's. This is only the arithmetic over what came back.
 */
internal fun everythingUnderWay(
    spaces: List<SpaceSummary>,
    reads: Map<String, Read>,
    /** The fleet's own register. */
    fleet: List<CollaborationParticipant>,
    epochMillis: Long,
): UnderWayEverything {
    // Only the first 24 spaces are read; the rest are reported as unread.
    val reporting = spaces.take(24)
    // Spaces that came back with a read at all.
    val answered = reporting.mapNotNull { place -> reads[place.id]?.let { place to it } }
    // Only Rows reads carry register rows; NotOpen and Unavailable add none.
    val rowsRead = answered.flatMap { (_, read) -> (read as? Read.Rows)?.rows.orEmpty() }
    // The viewer's own work, from the fleet and from every space read.
    val own = (fleet + rowsRead).filter { it.viewerOwnsContext }
    // Active work counts if described or holding resources; inactive work only if described and
    // under a day old, with unknown age treated as too old.
    val isCurrent = { work: CollaborationParticipant ->
        if (work.active(epochMillis)) work.described || work.resources.isNotEmpty()
        else work.described && (work.ageMillis(epochMillis) ?: Long.MAX_VALUE) < DAY_MILLIS
    }
    val honest = ArrayList<UnderWaySection>()
    val quiet = ArrayList<Pair<String, String>>()
    answered.forEach { (place, read) ->
        when (read) {
            // Not open gives neither a section nor a quiet entry, though it still counts as
            // answered.
            Read.NotOpen -> {}
            Read.Unavailable -> honest += UnderWaySection(place.id, place.name, emptyList(), emptyList(), emptyList(), false, emptyMap())
            is Read.Rows -> {
                val items = read.board?.items.orEmpty()
                // The viewer's rows are dropped here because `own` already holds them, so each
                // enters the profiles once.
                val worked = read.rows.filter { !it.viewerOwnsContext }
                // Overlaps are measured against the viewer's own work as well.
                val profiles = worked + own
                val waves = collaborationOverlaps(profiles) { it.resources }
                // Register rows with no board card that are still current, newest first.
                val current = UnderWayWords.newestFirst(
                    read.rows.filter { it.boardItem == null && isCurrent(it) },
                    epochMillis,
                )
                val overlaps = read.rows.mapNotNull { row ->
                    waves[row.id]?.let { UnderWayWords.alsoInYourWork(it) }?.let { label ->
                        // Keyed by the row's board card, or by the row itself when it has none.
                        val key = row.boardItem?.id?.lowercase()
                            ?: "work:${row.id}"
                        key to label
                    }
                }.toMap()
                // An empty board counts as having no unfinished cards, so the space goes quiet
                // unless it has current rows.
                if (items.none { it.state != "done" } && current.isEmpty()) {
                    quiet += place.id to place.name
                } else {
                    honest += UnderWaySection(
                        place.id,
                        place.name,
                        items.filter { it.section == "Waiting on a person" },
                        items.filter { it.state == "held" },
                        current,
                        true,
                        overlaps,
                        read.repositories,
                        read.older,
                    )
                }
            }
        }
    }
    val everything = UnderWayEverything(
        honest,
        quiet,
        // spaces beyond the read limit
        spaces.size - reporting.size,
        // every space read came back with an answer
        answered.size == reporting.size,
        honest.sumOf { it.working(epochMillis) },
        honest.sumOf { section -> section.waiting.count { it.waitsOnYou } },
        // sections with any work under way
        honest.count { it.working(epochMillis) > 0 },
    )
    // Not-open spaces land in neither list, so the sum can fall short of the spaces read.
    check(
        ContractKind.POSTCONDITION,
        everything.sections.size + everything.quiet.size <= reporting.size && everything.unread >= 0,
    ) { "each space counted once" }
    return everything
}
