package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonNull

/** What a move expects of the order: anything, an entry not yet placed, or a given version. */
sealed class DirectoryExpected {
    /**
     * This object hides kotlin.Any inside the class, so the Kotlin type is written out in full
     * below.
     */
    object Any : DirectoryExpected()

    /** The entry has no place yet. */
    object Unplaced : DirectoryExpected()

    class Version(val version: String) : DirectoryExpected() {
        init {
            // Only strings that DirectoryLayout.isVersion accepts can be built.
            pre(DirectoryLayout.isVersion(version)) { "a version, in its digits" }
        }

        override fun equals(other: kotlin.Any?): Boolean {
            if (this === other) return true
            if (other !is Version) return false
            if (version != other.version) return false
            return true
        }
        override fun hashCode(): Int = version.hashCode()
        override fun toString(): String = "Version(version=$version)"
    }

    /** The value sent for the guard: nothing for Any, JSON null for Unplaced, else the version. */
    internal fun field(): kotlin.Any? = when (this) {
        Any -> null
        Unplaced -> JsonNull
        is Version -> version
    }
}
