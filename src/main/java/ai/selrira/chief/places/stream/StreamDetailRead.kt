package ai.selrira.chief.places.stream

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.StreamCapLimits
import ai.selrira.chief.client.places.StreamDetail

/** The cap detail and the viewer's cap, read together, with the failure to retry. */
class StreamDetailRead(
    val loading: Boolean = true,
    val detail: StreamDetail? = null,
    val limits: StreamCapLimits? = null,
    val failure: ChiefError? = null,
)
