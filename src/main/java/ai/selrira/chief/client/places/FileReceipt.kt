package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.getArray
import ai.selrira.chief.client.getBool
import ai.selrira.chief.client.getInt
import ai.selrira.chief.client.getString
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
            val recorded = answer["recorded"]?.getBool()
            val duplicate = answer["duplicate"]?.getBool()
            // A missing flag counts as false, so either flag being true is enough.
            if (recorded != true && duplicate != true) throw ChiefError.unreadable("chief_session_file")
            val settled = (answer["readings"]?.getArray() ?: emptyList()).mapNotNull { reading ->
                val key = reading["readingKey"]?.getString()
                // A reading without a key is dropped, not failed.
                if (key.isNullOrEmpty()) return@mapNotNull null
                // The count may come as an array, counted by its size, or as an integer; a
                // negative integer such as -2 becomes 0.
                val withdrawals = reading["withdrawalsPending"]
                Settled(
                    readingKey = key,
                    moved = reading["moved"]?.getBool() ?: false,
                    withdrawalsPending = maxOf(0, withdrawals?.getArray()?.size ?: (withdrawals?.getInt() ?: 0)),
                )
            }
            // A recorded answer with no duplicate flag is not a duplicate.
            return FileReceipt(duplicate = duplicate ?: false, readings = settled)
        }
    }
}
