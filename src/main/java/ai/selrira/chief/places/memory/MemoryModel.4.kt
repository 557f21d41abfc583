package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.MemoryPerson
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

class MemoryModel {

    lateinit var viewsAsked: String

    @JvmField
    val reads = NewestReads()

    suspend fun moreViews() {
        val views = route as? MemoryRoute.Views ?: return
        // Overlong cursors are ignored rather than sent back to the server.
        val cursor = viewsCursor?.takeIf { it.length <= 2048 } ?: return
        val have = viewList.value ?: return
        // Only one page load runs at a time; a repeat call while one is loading does nothing.
        if (viewsMore) return
        // The query is captured here so the answer can be matched against what was asked.
        val asked = viewsAsked
        val token = reads.of("viewsMore")
        val read = try {
            viewsMore = true
            placeAttempt { api().views(asked, cursor, 20) }
        } finally {
            // Only the newest request may clear the loading flag.
            if (reads.newest["viewsMore"] == token) viewsMore = false
        }
        // Drop the answer if the user moved on while it was loading.
        if (route !== views || viewsCursor != cursor || viewsAsked != asked) return
        when (read) {
            is PlaceRead.Got -> {
                val known = have.map { it.id }.toSet()
                // Views already shown keep their place, and incoming views whose id is already in
                // the list are dropped, so overlapping pages never duplicate entries.
                viewList = MemoryLoad.Loaded(have + read.got.views.filter { it.id !in known })
                viewsCursor = read.got.next
            }
            is PlaceRead.Failed -> actionFailure = read.error
        }
        checkInvariant()
    }

    suspend fun open(person: MemoryPerson) {
        if (route != null) leave()
        val opened = MemoryRoute.Person(person)
        route = opened
        who = MemoryLoad.Loading
        val token = reads.of("who")
        try {
            val title = person.title
            // Overlong, blank or "@"-prefixed titles fail here without any server call.
            if (title.length > 200 || title.startsWith("@") || title.isBlank()) {
                who = MemoryLoad.Failed(
                    ChiefError(ChiefError.Code.INVALID_INPUT, "Chief can't look up a name this long."),
                )
                checkInvariant()
                return
            }
            val read = placeAttempt { api().who(title) }
            // A later open replaces the route, so this stale answer is discarded.
            if (route !== opened) return
            who = MemoryLoad.of(read)
            checkInvariant()
        } finally {
            // Never leave the newest lookup stuck in the loading state.
            if (reads.newest["who"] == token && who is MemoryLoad.Loading) {
                who = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }
}
