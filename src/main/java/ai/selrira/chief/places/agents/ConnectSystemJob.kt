/*
 * Requests a one-time connect code through placeAttempt and writes the outcome into shared Compose
 * states: the code on success, the error message on failure, with making true only while the
 * request runs.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.SystemAgent
import ai.selrira.chief.client.places.SystemConnectCode
import ai.selrira.chief.client.places.SystemKey
import ai.selrira.chief.client.places.agentSystems
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt

import androidx.compose.runtime.MutableState

/** Asks the server to make a one-time code for connecting the agent to the system. */
class ConnectSystemJob(
  private val making: MutableState<Boolean>,
  private val api: ChiefApi,
  private val key: SystemKey,
  private val agent: SystemAgent,
  private val made: MutableState<SystemConnectCode?>,
  private val problem: MutableState<String?>,
) {
  suspend fun run() {
    making.value = true
    try {
      when (val read = placeAttempt { api.agentSystems.connect(key, agent) }) {
        is PlaceRead.Got -> {
          made.value = read.got
          // Clearing problem here removes an earlier failure's message once a code arrives.
          problem.value = null
        }
        is PlaceRead.Failed -> problem.value = read.error.message
      }
    } finally {
      // Kept in finally so making resets even when the call throws or the coroutine is cancelled.
      making.value = false
    }
  }
}
