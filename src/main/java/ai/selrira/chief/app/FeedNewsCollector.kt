package ai.selrira.chief.app

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.SyncAnswer
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.places.chat.FeedNews
import ai.selrira.chief.session.AuthState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import java.util.TimeZone

/**
 * Reacts to feed news. Changed entries go to the authority mirror and, while signed in,
 * pull only the sync models they touch, then rehydrate counts (and people when "person"
 * was among the pulled models). [FeedNews.Everything] refreshes the authority, pulls every
 * boot model again and, while signed in, pulls the personal memory map in the app scope.
 * Errors the [Boundary] accepts are swallowed.
 */
internal class FeedNewsCollector(private val model: ChiefAppModel) : FlowCollector<FeedNews> {
    override suspend fun emit(news: FeedNews) {
        try {
            when (news) {
                is FeedNews.Entries -> {
                    // Runs before the auth check, so the mirror stays current even when signed
                    // out.
                    model.authority?.changed(news.entries)
                    if (model.authState == AuthState.SIGNED_IN) {
                        // Only the sync models the changed entries touch.
                        val models = model.syncModelsFor(news.entries)
                        // An empty set skips the pull and both rehydrations.
                        if (models.isEmpty()) return
                        // A failed or declined pull keeps the previous counts and people.
                        if (!model.sync.pullInBackground(model.session.places, models)) return
                        model.counts.hydrateFromSync(model.sync)
                        if ("person" in models) model.people.hydrateFromSync(model.sync)
                    }
                }

                // Full catch-up over every boot model.
                FeedNews.Everything -> {
                    model.authority?.refresh()
                    if (model.authState == AuthState.SIGNED_IN) {
                        if (model.sync.pullInBackground(model.session.places, SyncAnswer.BOOT_MODELS)) {
                            model.counts.hydrateFromSync(model.sync)
                            model.people.hydrateFromSync(model.sync)
                        }
                    }
                    // The personal memory map is pulled with the device time zone, sent only
                    // when its id is 1 to 64 characters long.
                    if (model.authState == AuthState.SIGNED_IN) model.scope.launch {
                        // Runs in the app scope after emit returns, so the outer catch never sees
                        // its errors.
                        try {
                            val tz = TimeZone.getDefault().id.takeIf { it.length in 1..64 }
                            model.sync.pullMemoryMap(model.session.places, setOf("personal"), tz)
                        } catch (e: ChiefError) { // ignored
                        } catch (e: Throwable) {
                            // Other errors reach the app scope unless the Boundary accepts them.
                            if (!Boundary.contains(e)) throw e
                        }
                    }
                }

                // Nothing to pull for facts.
                is FeedNews.Facts -> Unit
            }
        } catch (e: Throwable) {
            // Only errors the Boundary accepts stop here; the rest propagate to the flow.
            if (!Boundary.contains(e)) throw e
        }
    }
}
