/*
 * Reads single fields of a JSON world response and checks their type and size. Anything out of
 * shape throws ChiefError.unreadable("chief_world_read"). word, optional and rows each check one
 * field. refs uses rows and word to turn an item's evidence rows into WorldEvidence.
 * ChiefApi.world builds a WorldApi over the client's tools.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull

import kotlinx.serialization.json.JsonElement

// A 64-character lowercase hex string.
@JvmField
val HEX64 = Regex("^[0-9a-f]{64}$")

/**
 * The getter runs on every access, so each read of world builds a new WorldApi.
 */
val ChiefApi.world: WorldApi get() = WorldApi(tools)

// The most evidence references one item may carry.
private const val MAX_EVIDENCE = 64

/**
 * Throws when the value is missing or not a string that .string can read, when it is longer than
 * cap, or when it is empty and allowEmpty is false; with the default cap of 1000, a 1001-character
 * string throws.
 */
fun word(o: JsonElement, key: String, cap: Int = 1000, allowEmpty: Boolean = true): String {
    val s = o[key].string ?: throw ChiefError.unreadable("chief_world_read")
    if (s.length > cap || (!allowEmpty && s.isEmpty())) throw ChiefError.unreadable("chief_world_read")
    return s
}

fun optional(o: JsonElement, key: String, cap: Int = 1000): String? {
    // A missing key throws, while an explicit JSON null gives null; any other value must pass
    // word.
    val v = o[key] ?: throw ChiefError.unreadable("chief_world_read")
    if (v.isNull) return null
    return word(o, key, cap)
}

fun rows(o: JsonElement, key: String, cap: Int): List<JsonElement> {
    val r = o[key].array ?: throw ChiefError.unreadable("chief_world_read")
    // A longer array is rejected, not truncated: 65 evidence rows against MAX_EVIDENCE of 64
    // throws.
    if (r.size > cap) throw ChiefError.unreadable("chief_world_read")
    return r
}

// An item's evidence references: only a/ and o/ handles, a start that is not
// negative, and an end no earlier than the start.
fun refs(o: JsonElement): List<WorldEvidence> =
    rows(o, "evidence", MAX_EVIDENCE).map { row ->
        val handle = word(row, "handle", 200, false)
        // start and end may each be JSON null; a present value that int cannot read throws.
        val start = if (row["start"].isNull) null
            else row["start"].int ?: throw ChiefError.unreadable("chief_world_read")
        val end = if (row["end"].isNull) null
            else row["end"].int ?: throw ChiefError.unreadable("chief_world_read")
        // A null start counts as 0 here, so only a present negative start fails.
        if (!(handle.startsWith("a/") || handle.startsWith("o/")) || (start ?: 0) < 0) {
            throw ChiefError.unreadable("chief_world_read")
        }
        // With a null start, end is compared against 0: start null with end -1 throws, while start
        // 5 with end 5 passes.
        if (end != null && end < (start ?: 0)) throw ChiefError.unreadable("chief_world_read")
        WorldEvidence(handle, start, end)
    }
