package ai.selrira.chief.places.keys

import ai.selrira.chief.client.places.KeyService

/** The ways to add a connection by hand; one with a [service] starts at once, the others open a form. */
enum class KeyWay(val title: String, val chip: String, val service: KeyService? = null) {
    MCP("An MCP server", "MCP server"),
    API("An API", "API"),
    WEBHOOK("A webhook", "Webhook"),
}
