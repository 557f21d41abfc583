package ai.selrira.chief.client.places

/** What a connection refresh does. */
enum class KeyRefresh(val raw: String) {
    CHECK("check"),
    TOOLS("tools");
}
