package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.MemoryApi
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

class MemoryModel(val reads: NewestReads) {

    /** Read one passage, from Memory itself or from a person's page. */
    suspend fun open(handle: String) {
        // A fresh route object per call lets the identity check after the read tell this open
        // apart from a later one, even for the same handle.
        val memoryRoute = MemoryRoute.Original(handle)
        // Coming from a person, evidence, browse or views page remembers it as the way back.
        // Moving between originals keeps the earlier way back. A shared route or no route clears
        // it.
        when (route) {
            is MemoryRoute.Person, is MemoryRoute.Evidence,
            is MemoryRoute.Browse, is MemoryRoute.Views -> returnTo = route
            is MemoryRoute.Original -> {}
            is MemoryRoute.Shared, null -> returnTo = null
        }
        route = memoryRoute
        reading = MemoryLoad.Loading
        // Number this read, so that a later one can tell it has been overtaken.
        val attempt = (reads.newest["reading"] ?: 0) + 1
        reads.newest["reading"] = attempt
        reads.checkInvariant()
        try {
            // Correction, forgetting and read-more state belong to the previous passage, so they
            // start over.
            readingMore = false
            correction = ""
            correcting = MemoryLoad.Idle
            forgetReason = ""
            forgetting = MemoryLoad.Idle
            // A bad handle fails here, before api() is ever asked.
            if (handle.length !in 3..200 || !MemoryApi.isHandle(handle)) {
                reading = MemoryLoad.Failed(ChiefError(
                    ChiefError.Code.UNREADABLE,
                    "This passage names an original this app can't open.",
                ))
                checkInvariant()
                return
            }
            val read = placeAttempt { api().show(handle) }
            // The screen may have moved on before this read came home.
            if (route !== memoryRoute) return
            reading = when (read) {
                is PlaceRead.Got -> MemoryLoad.Loaded(MemoryReading(handle, read.got))
                is PlaceRead.Failed -> MemoryLoad.Failed(read.error)
            }
            checkInvariant()
        } finally {
            // An error while reading must not strand the screen — the newest read
            // must exit Loading on every path.
            if (reads.newest["reading"] == attempt && reading is MemoryLoad.Loading) {
                reading = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }

    /** Read the next span of the current passage, when the first did not fit. */
    suspend fun readMore() {
        // This does nothing unless a passage is loaded and has a further span.
        val memoryReading = reading.value ?: return
        val offset = memoryReading.next ?: return
        // Only one read-more runs at a time.
        if (readingMore) return
        // An offset too long to be real fails closed.
        if (offset.length > 200) {
            actionFailure = ChiefError.unreadable("chief_show")
            return
        }
        val memoryRoute = route
        // Number this read, so that a later one can tell it has been overtaken.
        val attempt = (reads.newest["readingMore"] ?: 0) + 1
        reads.newest["readingMore"] = attempt
        reads.checkInvariant()
        val read = try {
            readingMore = true
            placeAttempt { api().show(memoryReading.asked, offset) }
        } finally {
            // Clear the hold only if no newer read has begun since.
            if (reads.newest["readingMore"] == attempt) readingMore = false
        }
        // The screen may have gone away, or the reading changed, while the
        // read was out.
        if (route !== memoryRoute
            || reading.value?.next != offset) return
        when (read) {
            // Append the new span to the passage.
            is PlaceRead.Got -> reading = MemoryLoad.Loaded(memoryReading.appending(read.got))
            // A failed read says so, and the passage still shows.
            is PlaceRead.Failed -> actionFailure = read.error
        }
        checkInvariant()
    }

}
