package ai.selrira.chief.client.places

/** One change to a cap's settings, as [CapsApi.update] sends it. */
sealed class CapChange {
    /** Tell the owner each time the cap is used. */
    class TellEachUse(val words: String, val summary: String) : CapChange()

    /** When it asks before it acts. */
    class Ask(val mode: AskBefore) : CapChange()

    /** Whether it asks before it writes to someone new. */
    class FirstMessage(val on: Boolean) : CapChange()

    /** What it may spend in a [period] before it asks; a null [amount] is no limit. */
    class SpendLimit(val amount: Number?, val currency: String, val period: String) : CapChange()

    /** How often it may run in an hour; null is the usual. */
    class RunsPerHour(val runs: Number?) : CapChange()

    /** How many turns it has in all; null is the usual. */
    class Turns(val turns: Number?) : CapChange()

    /** Its turns never run out. */
    object UnlimitedTurns : CapChange()

    /** It lasts a [span] longer. */
    class Extend(val span: Span) : CapChange()

    /** It never expires. */
    object NoEnd : CapChange()

    /** How much longer; [wire] is the `extend` chief_cap_update takes. */
    enum class Span(val wire: String) {
        WEEK("week"),
        MONTH("month"),
    }
}
