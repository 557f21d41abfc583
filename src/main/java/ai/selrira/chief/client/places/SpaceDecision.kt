package ai.selrira.chief.client.places

/** An answer to a space's request, offer or proposal; [raw] is what chief_approval_decide takes. */
enum class SpaceDecision(val raw: String) {
    ALLOW("allow"),
    DENY("deny"),
    WITHDRAW("withdraw"),
}
