package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.LocalSource
import ai.selrira.chief.client.places.SourceCopy
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.makeHome

/**
 * Makes [copy] the home of [source].
 *
 * @return what the move said
 */
public suspend fun makeHomeForSource(
    api: ChiefApi,
    source: LocalSource,
    copy: SourceCopy,
    deviceId: String,
): String {
    val agents = api.agentsPlace
    // The home is keyed by source id, the copy's connector instance and device; only the reply's
    // said text is kept.
    return agents.makeHome(source.id, copy.connectorInstanceId, deviceId).said
}
