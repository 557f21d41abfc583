package ai.selrira.chief.client.places

/** How long a cap lasts; [seconds] is null for one that lasts until revoked. */
enum class CapLifetime(val seconds: Int?, val words: String) {
    HOUR(3_600, "1 hour"),
    DAY(86_400, "1 day"),
    WEEK(604_800, "1 week"),
    FOREVER(null, "until you revoke it");
}
