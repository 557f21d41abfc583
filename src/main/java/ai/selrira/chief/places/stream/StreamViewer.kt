package ai.selrira.chief.places.stream

/** The wearer. [personId] may be absent. */
class StreamViewer(val personId: String?, val name: String)
