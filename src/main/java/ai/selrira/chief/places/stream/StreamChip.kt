package ai.selrira.chief.places.stream

import ai.selrira.chief.client.places.StreamEvent

/** The kinds Activity can be narrowed to on this device. */
enum class StreamChip(val title: String, val spoken: String) {
    ALL("All", "Show all activity"),
    CAPS("Caps", "Show activity on your caps"),
    CONNECTIONS("Connections", "Show activity through your connections"),
    AGENTS("Agents", "Show what agents did"),
    REFUSED("Refused", "Show what was denied or failed");

    /** Whether an event shows under this chip. */
    fun shows(event: StreamEvent, viewer: StreamViewer?): Boolean = when (this) {
        ALL -> true
        CAPS -> event.cap != null
        CONNECTIONS -> event.key != null
        AGENTS -> event.agent != null
        REFUSED -> event.outcome == "denied" || event.outcome == "failed"
    }
}

/** How a stream note reads. */
enum class StreamNoteTone { INFO, BAD, QUIET }
