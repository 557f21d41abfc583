/*
 * Passes the publish request straight to the API and returns its result unwrapped.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapPublishRequest
import ai.selrira.chief.client.places.CapsApi

internal suspend fun publishResult(api: CapsApi, request: CapPublishRequest) =
    api.publish(request)
