package ai.selrira.chief.client.places

/** What the owner does to a card; [raw] is the `action` chief_card_act takes. */
enum class CardAction(val raw: String) {
    DONE("done"),
    DISMISS("dismiss"),
    RESOLVED("resolved"),
    SNOOZE("snooze"),
    SEND("send"),
    DISCARD("discard"),
    EDIT("edit"),
    NOT_USEFUL("not_useful"),
    SHOULD_HAVE_SHOWN("should_have_shown"),
    CHECK_AGAIN("check_again"),
    RESUME_AGENT("resume_agent"),
    RUN_ANYWAY("run_anyway"),
    CAPTURE("capture"),
    SPEAK("speak"),
    TURN_ON("turn_on"),
    NOT_NOW("not_now");
}
