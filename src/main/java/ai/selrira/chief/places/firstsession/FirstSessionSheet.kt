package ai.selrira.chief.places.firstsession

/**
 * Which first-session sheet is open over the chat: the welcome that asks for
 * the calendar consent, or the one that invites a teammate.
 */
enum class FirstSessionSheet {
    WELCOME,
    INVITE,
}
