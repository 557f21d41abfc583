package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.places.placeAttempt

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Compose state for the memory place. Every field is observable, so each assignment recomposes
 * readers. Panes start Loading and actions start Idle.
 */
class MemoryModel {
    var people by mutableStateOf<MemoryLoad>(MemoryLoad.Loading)
    var coverage by mutableStateOf<MemoryLoad>(MemoryLoad.Loading)
    var firstRead by mutableStateOf<MemoryLoad>(MemoryLoad.Loading)

    var query by mutableStateOf("")
    var searched by mutableStateOf<String?>(null)
    var sourceFilter by mutableStateOf<String?>(null)
    var searchKind by mutableStateOf<MemorySearchKind?>(null)
    var results by mutableStateOf<MemoryLoad>(MemoryLoad.Loading)
    var resultsCursor by mutableStateOf<String?>(null)
    var resultsPartial by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)

    var route by mutableStateOf<MemoryRoute?>(null)
    var reading by mutableStateOf<MemoryLoad>(MemoryLoad.Loading)
    var readingMore by mutableStateOf(false)
    var who by mutableStateOf<MemoryLoad>(MemoryLoad.Loading)
    var evidence by mutableStateOf<MemoryLoad>(MemoryLoad.Loading)
    var personEvidence by mutableStateOf<MemoryLoad>(MemoryLoad.Loading)
    var returnTo by mutableStateOf<MemoryRoute?>(null)
    var readerInProjects by mutableStateOf(false)

    var browsing by mutableStateOf<MemoryLoad>(MemoryLoad.Loading)
    var browseCursor by mutableStateOf<String?>(null)
    var browsingMore by mutableStateOf(false)

    var viewQuery by mutableStateOf("")
    var viewList by mutableStateOf<MemoryLoad>(MemoryLoad.Loading)
    var viewsCursor by mutableStateOf<String?>(null)
    var viewsMore by mutableStateOf(false)

    var forgetReason by mutableStateOf("")
    var forgetting by mutableStateOf<MemoryLoad>(MemoryLoad.Idle)
    var draft by mutableStateOf("")
    var remembering by mutableStateOf<MemoryLoad>(MemoryLoad.Idle)
    var correction by mutableStateOf("")
    var correcting by mutableStateOf<MemoryLoad>(MemoryLoad.Idle)
    var pending by mutableStateOf<Set<String>>(emptySet())
    var actionFailure by mutableStateOf<ChiefError?>(null)
    var notice by mutableStateOf<MemoryNotice?>(null)

    private val reads = NewestReads()

    suspend fun why(project: MemoryProject) {
        if (route != null) leave()
        val key = MemoryRoute.Evidence(project)
        route = key
        evidence = MemoryLoad.Loading
        // Taken after the pane is set to Loading. A later why() takes a newer token, and this call
        // may then no longer settle the pane.
        val token = reads.of("evidence")
        try {
            if (!fits(project.id)) {
                evidence = MemoryLoad.Failed(
                    ChiefError(
                        ChiefError.Code.UNREADABLE,
                        "This project's name is longer than Chief's tools take.",
                    ),
                )
                checkInvariant()
                return
            }
            val inside = placeAttempt { api().projectEvidence(project.id) }
            // Compares by identity, so a later why() for the same project, or any navigation away,
            // makes this result stale and it is dropped.
            if (route !== key) return
            evidence = MemoryLoad.of(inside)
            checkInvariant()
        } finally {
            // Only the newest read may settle a pane it left loading.
            if (reads.newest["evidence"] == token && evidence is MemoryLoad.Loading) {
                evidence = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }

    suspend fun whyPerson() {
        val key = route as? MemoryRoute.Person ?: return
        // One person-evidence read at a time. A second call while loading does nothing.
        if (personEvidence.isLoading) return
        val address = key.person.id
        // Checked before the pane goes to Loading, so an oversized address fails without taking a
        // read token.
        if (!fits(address)) {
            personEvidence = MemoryLoad.Failed(
                ChiefError(
                    ChiefError.Code.UNREADABLE,
                    "This person's address is longer than Chief's tools take.",
                ),
            )
            checkInvariant()
            return
        }
        personEvidence = MemoryLoad.Loading
        val token = reads.of("personEvidence")
        try {
            val inside = placeAttempt { api().personEvidence(address) }
            // Dropped if the person route was left or replaced while the read ran. Identity
            // comparison treats a reopened route as a different one.
            if (route !== key) return
            personEvidence = MemoryLoad.of(inside)
            checkInvariant()
        } finally {
            // Only the newest read may settle a pane it left loading.
            if (reads.newest["personEvidence"] == token && personEvidence is MemoryLoad.Loading) {
                personEvidence = MemoryLoad.Failed(ChiefError.wentWrong())
            }
        }
    }

}
