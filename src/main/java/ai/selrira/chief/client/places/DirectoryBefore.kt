package ai.selrira.chief.client.places

/**
 * Where a placed group's entries should be put: at the end, before an entry, or left to the
 * group's sort.
 */
sealed class DirectoryBefore {
    /** Before this place. */
    class Before(override val key: String) : DirectoryBefore() {
        /**
         * Equality and hash go by key alone, so two Before values with the same key are
         * interchangeable.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Before) return false
            if (key != other.key) return false
            return true
        }
        override fun hashCode(): Int = key.hashCode()
        override fun toString(): String = "Before(key=$key)"
    }

    /** At the end of the group's order. */
    object End : DirectoryBefore()

    /** Wherever the group's sort puts it. */
    object Sorted : DirectoryBefore()

    /**
     * Only Before carries a key; End and Sorted always answer null.
     */
    open val key: String? get() = null
}
