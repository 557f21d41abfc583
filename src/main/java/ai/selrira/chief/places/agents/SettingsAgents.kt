/*
 * Adds a suspending AgentsPlaceApi extension that runs assistantSettings inside placeAttempt.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.AgentsPlaceApi
import ai.selrira.chief.places.placeAttempt

suspend fun AgentsPlaceApi.settingsAgents() = placeAttempt { assistantSettings() }
