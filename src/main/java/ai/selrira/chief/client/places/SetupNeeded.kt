package ai.selrira.chief.client.places

/** What an agent system still needs set up. */
enum class SetupNeeded(val raw: String) {
    GATEWAY("gateway"),
    REMOTE("remote"),
    SETTINGS("settings");
}
