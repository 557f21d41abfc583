package ai.selrira.chief.places.stream

/** Who a line is about: the owner, followed by the agent when there is one. */
class StreamSubject(val owner: String, val strong: Boolean, val agent: String?) {

    val words: String
        get() = if (agent == null) owner else "$owner $agent"
}
