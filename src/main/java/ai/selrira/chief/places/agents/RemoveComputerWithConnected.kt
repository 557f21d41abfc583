package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.revoke
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

/**
 * Remove what was connected from a computer: each connection is revoked.
 * Failures are collected while the loop goes on; the first one is thrown
 * with the count of those that didn't go.
 */
internal suspend fun removeComputerWithConnected(connected: List<String>, name: String, api: ChiefApi): String {
    val errors = mutableListOf<ChiefError>()
    // Each revoke is tried even after an earlier one fails.
    connected.forEach { refId ->
        when (val read = placeAttempt { api.agentsPlace.revoke(refId) }) {
            is PlaceRead.Failed -> errors += read.error
            else -> Unit
        }
    }
    // The message counts failures, not successes: "2 of 5" means three went. An empty list returns
    // the receipt directly.
    errors.firstOrNull()?.let { error ->
        throw ChiefError(
            error.code,
            "Removed $name, but ${errors.size} of ${connected.size} connected from there didn't go. ${error.message}",
            error.reason, error.openUrl, error.status,
        )
    }
    return "Removed $name and what was connected from there."
}
