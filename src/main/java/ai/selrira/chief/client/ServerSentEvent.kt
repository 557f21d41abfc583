package ai.selrira.chief.client

import ai.selrira.chief.contract.pre

/** One server-sent event, as the parser delivers it. */
class ServerSentEvent(val id: String?, val event: String, val data: String) {
    init {
        // Data and id may be empty. The parser supplies "message" before building an event.
        pre(event.isNotEmpty()) { "an event has a name (\"message\" when the server gave none)" }
    }
}
