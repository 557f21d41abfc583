package ai.selrira.chief.client.places

/** Where a run log is drawn: a phone card or a full page. */
enum class LogForm() {
    PHONE,
    PAGE;
}
