package ai.selrira.chief.client.places

/** How a way to connect signs in. */
enum class WaySignIn(val raw: String) {
    TOKEN("token"),
    OAUTH_CLIENT("oauth_client"),
    BASIC("basic");

    companion object {
        fun of(raw: String?): WaySignIn? = entries.firstOrNull { it.raw == raw }
    }
}
