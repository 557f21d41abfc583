package ai.selrira.chief.client.places

/** Who a waiting item comes from: a name, and what kind of party it is. */
class WaitingWho(val name: String, val kind: Kind) {
    enum class Kind { PERSON, CONNECTION, AGENT, CHIEF, SPACE, OTHER }
}
