package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.places.PlaceRead

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

import kotlin.jvm.internal.Ref

/** Starts the sync (when there is one) and every read at once. Only an arriving
 * LIST moves the model, and only when its generation is still current; the tabs
 * land with the same generation or not at all (null). */
internal suspend fun AgentsModel.loadAnswers(
    scope: CoroutineScope,
    epoch: Long,
    missing: Ref.ObjectRef<Throwable?>,
    api: ChiefApi,
    place: AgentsPlaceApi,
): AgentsModel.Answers? {
    checkInvariant()
    // The sync runs alongside the reads; nothing waits for it.
    sync?.let { scope.async { it.syncAgents(api) } }
    // Every read starts before any is awaited, so the tabs load while the list is still pending.
    val listed = scope.async { place.listedAgents() }
    val fleet = scope.async { place.fleetAgents() }
    val cards = scope.async { place.cardsAgents() }
    val runs = scope.async { place.runsAgents() }
    val settings = scope.async { place.settingsAgents() }
    val systems = scope.async { api.systemsAgents() }

    val r = listed.await()
    // A newer load started meanwhile: this one is stale.
    if (epoch != generation) return null
    when (r) {
        is PlaceRead.Got -> {
            // Keep the live agents in list order; a duplicate id gets no second row.
            val seen = LinkedHashSet<AgentId>()
            agents = r.got.agents.filter { it.isLive && seen.add(it.id) }
            connectAddresses = r.got.connect
            overview = r.got.overview
            // A loaded list clears any earlier error so it is not shown beside the rows.
            failure = null
            phase = AgentsPhase.LOADED
        }
        is PlaceRead.Failed -> {
            if (phase == AgentsPhase.LOADED) {
                // A refresh failed while the list is on screen: the list stands.
                missing.element = r.error
            } else {
                // Without a loaded list there is nothing to keep, so the error takes over the
                // page.
                failure = r.error
                phase = AgentsPhase.FAILED
            }
        }
    }
    checkInvariant()
    // Tab reads are awaited only after the generation check; a stale load leaves them unawaited.
    val answers = AgentsModel.Answers(
        fleet.await(),
        cards.await(),
        runs.await(),
        settings.await(),
        systems.await(),
    )
    // A newer load may have started while the tabs were awaited.
    return if (epoch != generation) null else answers
}
