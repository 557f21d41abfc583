package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** A filing answer: whether it was a duplicate, and the readings it settled. */
class FileReceipt(
    val duplicate: Boolean,
    val readings: List<Settled>,
) {
    /** Each reading Chief just took, and the withdrawals still waiting on it. */
    class Settled(val readingKey: String, val moved: Boolean, val withdrawalsPending: Int)

    /** Whether any reading still has withdrawals pending. */
    val pending: Boolean get() = readings.any { it.withdrawalsPending > 0 }

    /** Whether any of it moved mail. */
    val moved: Boolean get() = readings.any { it.moved }

    companion object {
        /** Decode the receipt; unreadable when it was neither recorded nor a duplicate. */
        fun of(answer: JsonElement): FileReceipt {
            val recorded = answer["recorded"]?.bool
            val duplicate = answer["duplicate"]?.bool
            // A missing flag counts as false, so either flag being true is enough.
            if (recorded != true && duplicate != true) throw ChiefError.unreadable("chief_session_file")
            val settled = (answer["readings"]?.array ?: emptyList()).mapNotNull { reading ->
                val key = reading["readingKey"]?.string
                // A reading without a key is dropped, not failed.
                if (key.isNullOrEmpty()) return@mapNotNull null
                // The count may come as an array, counted by its size, or as an integer; a
                // negative integer such as -2 becomes 0.
                val withdrawals = reading["withdrawalsPending"]
                Settled(
                    readingKey = key,
                    moved = reading["moved"]?.bool ?: false,
                    withdrawalsPending = maxOf(0, withdrawals?.array?.size ?: (withdrawals?.int ?: 0)),
                )
            }
            // A recorded answer with no duplicate flag is not a duplicate.
            return FileReceipt(duplicate = duplicate ?: false, readings = settled)
        }
    }
}
