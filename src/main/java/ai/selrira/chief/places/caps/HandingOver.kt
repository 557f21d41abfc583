package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

/** Hands the cap over only when it is live and shared by link; otherwise there is nothing to hand. */
internal suspend fun handingOver(
    live: Boolean,
    byLink: Boolean,
    api: CapsApi,
    capId: String,
) = when {
    // Either flag false returns null before any handOver call is made.
    !live || !byLink -> null
    else -> CapsModel.attempt { api.handOver(capId) }
}
