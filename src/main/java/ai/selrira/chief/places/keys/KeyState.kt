/*
 * Gives each status of a key row the words on its badge and the PillTone that colours it. Both
 * getters are exhaustive `when` expressions over the sealed cases. `needsAttention` reads only the
 * tone, so any case that maps to WARN or BAD counts as needing attention.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.theme.PillTone

/**
 * Adding a subclass breaks both `when` expressions until each one handles it, so the badge words
 * and the tone cannot drift apart.
 */
sealed class KeyState {
    object Connected : KeyState()
    data class Expiring(val whenWords: String) : KeyState()

    object Expired : KeyState()

    object NeedsReconnecting : KeyState()

    object NotWorking : KeyState()

    object Off : KeyState()

    object Practice : KeyState()

    /** Words already given for this row, with the kind that picks their tone. */
    data class Said(
        val said: String,
        val kind: String,
    ) : KeyState()

    /** The words on the badge. */
    val words: String
        get() =
            when (this) {
                Connected -> {
                    "Connected"
                }
                is Expiring -> {
                    // The expiry wording is shown exactly as it was given, with no text of its own
                    // added.
                    whenWords
                }
                Expired -> {
                    "Expired"
                }
                NeedsReconnecting -> {
                    "Needs reconnecting"
                }
                NotWorking -> {
                    "Not working"
                }
                Off -> {
                    "Off"
                }
                Practice -> {
                    "Practice"
                }
                is Said -> {
                    // The text is shown as given, but the tone matches `kind` exactly and
                    // case-sensitively, so "OK" or "Warn" falls to PLAIN and needs no attention.
                    said
                }
            }

    /** The tone that colours it. */
    val tone: PillTone
        get() =
            when (this) {
                Connected -> {
                    PillTone.OK
                }
                is Expiring -> {
                    PillTone.WARN
                }
                Expired -> {
                    PillTone.BAD
                }
                NeedsReconnecting -> {
                    // This warns rather than being bad, but it still counts toward needsAttention,
                    // just as Expired does.
                    PillTone.WARN
                }
                NotWorking -> {
                    PillTone.BAD
                }
                Off -> {
                    // Off and Practice are both PLAIN, so a key that is turned off or practising
                    // never asks for attention.
                    PillTone.PLAIN
                }
                is Said ->
                    when (kind) {
                        "ok" -> PillTone.OK
                        "warn" -> PillTone.WARN
                        "bad" -> PillTone.BAD
                        else -> PillTone.PLAIN
                    }
                Practice -> {
                    PillTone.PLAIN
                }
            }

    /** Whether this one needs attention: its tone warns or is bad. */
    val needsAttention: Boolean
        get() = tone == PillTone.BAD || tone == PillTone.WARN
}
