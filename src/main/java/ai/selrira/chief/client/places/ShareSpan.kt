package ai.selrira.chief.client.places

/** How long a share of memory lasts. */
enum class ShareSpan(val raw: String, val words: String) {
    WEEK("week", "For a week"),
    STANDING("standing", "Until you stop it");
}
