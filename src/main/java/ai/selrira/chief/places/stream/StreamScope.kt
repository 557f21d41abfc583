package ai.selrira.chief.places.stream

import ai.selrira.chief.client.places.StreamFilter

/** Activity narrowed to one cap, agent, space or connection, by its id, with its name. */
data class StreamScope(val kind: Kind, val id: String, val name: String) {
    enum class Kind { CAP, AGENT, SPACE, KEY }

    /** The chip's words. */
    val label: String get() = name

    /** The server filter this scope reads with. */
    val filter: StreamFilter
        get() = when (kind) {
            Kind.CAP -> StreamFilter(capId = id)
            Kind.AGENT -> StreamFilter(agentId = id)
            Kind.SPACE -> StreamFilter(spaceId = id)
            Kind.KEY -> StreamFilter(keyId = id)
        }
}
