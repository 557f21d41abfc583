package ai.selrira.chief.client.places

/** Where a hand-off continues: the browser, the phone, or the computer app. */
enum class HandoffTarget(val raw: String) {
    BROWSER("browser"),
    PHONE("phone"),
    DESKTOP("desktop");
}
