package ai.selrira.chief.places.chat

/** The posture a waiting action takes on the phone (see [WaitingActs.of]). */
enum class WaitingAct { OPEN, ALLOW, ANSWER, LATER, DISMISS, DENY, UNDO }
