package ai.selrira.chief.client.places

/// How reading one command turned out. `Waits` carries the use; the rest carry no detail.
sealed class CommandRead {
    data object CantShow : CommandRead()

    data object NotFound : CommandRead()

    data object Answered : CommandRead()

    /**
     * A plain class, so two Waits are equal only if they are the same object.
     */
    class Waits(val use: CommandUse) : CommandRead()
}
