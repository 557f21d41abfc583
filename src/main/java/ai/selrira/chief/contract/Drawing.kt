package ai.selrira.chief.contract

/**
 * Drawing the line, at the place where it is crossed.
 *
 * A false condition is handed to [Contract] as a [ContractViolation]: a precondition is the caller's promise, a
 * postcondition the callee's.
 */
object Drawing {
    /**
     * Draws one line.
     *
     * @return whether the drawing [holds], so a caller can branch on it.
     */
    public fun drawn(kind: ContractKind, holds: Boolean, message: () -> String): Boolean {
        // A holding condition costs no message and builds no violation.
        if (!holds) {
            Contract.failDrawing(
                ContractViolation(
                    kind = kind,
                    message = message(),
                ),
            )
        }
        // Returning the condition lets a caller skip work that depends on it, whatever failDrawing
        // does.
        return holds
    }

    /**
     * Draws [value] inside the inclusive [range]; a value outside it is reported and clamped into the range.
     *
     * An empty range is itself a failed precondition.
     *
     * @return the value, clamped into bounds where it falls out of them.
     */
    public fun <T : Comparable<T>> within(
        kind: ContractKind,
        value: T,
        range: ClosedRange<T>,
        message: () -> String,
    ): T {
        // coerceIn throws IllegalArgumentException on an empty range, so emptiness is checked
        // before any clamping can run.
        check(ContractKind.PRECONDITION, !range.isEmpty()) { "a drawing's range holds a value" }
        // The message lambda runs only when the value falls outside the range.
        return if (drawn(kind, value in range, message)) {
            value
        } else {
            // Clamps to the nearest bound: 15 drawn within 0..10 returns 10, and -3 returns 0.
            value.coerceIn(range)
        }
    }

    /**
     * A precondition: on the caller's side, the caller broke it when it is false.
     *
     * @return the condition.
     */
    public fun pre(holds: Boolean, message: () -> String): Boolean = drawn(ContractKind.PRECONDITION, holds, message)

    /**
     * A bound precondition: an argument inside the range it is drawn within, as [within] states it.
     */
    public fun <T : Comparable<T>> pre(value: T, range: ClosedRange<T>, message: () -> String): T =
        within(ContractKind.PRECONDITION, value, range, message)

    /**
     * A postcondition: on the callee's side, the callee broke it when it is false.
     *
     * @return the condition.
     */
    public fun post(holds: Boolean, message: () -> String): Boolean = drawn(ContractKind.POSTCONDITION, holds, message)

    /**
     * A value about to leave must sit in the bounds its promise draws around it.
     *
     * A value outside them is reported as a failed postcondition and clamped into the range.
     *
     * @return the value, inside its bounds.
     */
    public fun <T : Comparable<T>> ensures(value: T, range: ClosedRange<T>, message: () -> String): T =
        within(ContractKind.POSTCONDITION, value, range, message)
}
