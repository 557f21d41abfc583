package ai.selrira.chief.client.places

/**
 * One field of a turn's seams, as the caller means it: a value to set, one to clear, or one not
 * asked. Clearing and not asking are kept apart, so a clear is never read as "not asked".
 */
sealed class ManagedField<out T> {
    object Keep : ManagedField<Nothing>()        // not asked: leave it as it is
    /**
     * Set may hold null; that is still a Set, never a Clear.
     */
    class Set<T>(val value: T) : ManagedField<T>()   // asked for
    object Clear : ManagedField<Nothing>()       // cleared
}
