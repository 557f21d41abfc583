/*
 * Wraps the addSystemConnect call in a no-argument function object, so it can be passed wherever a
 * connect callback is expected.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * All eleven values are captured at construction and forwarded unchanged on each invoke, so new
 * values need a new instance.
 */
internal class AddSystemConnect(private val ready: Boolean, private val adding: Boolean, private val scope: CoroutineScope, private val model: AgentsModel, private val api: ChiefApi, private val server: String, private val stateA: MutableState<*>, private val stateB: MutableState<*>, private val stateC: MutableState<*>, private val stateD: MutableState<*>, private val stateE: MutableState<*>) : () -> Any? {
    override fun invoke(): Any? = addSystemConnect(ready, adding, scope, model, api, server, stateA, stateB, stateC, stateD, stateE)
}
