/*
 * Captures chosen file bytes into private app storage and describes them with a validated record
 * that round-trips through a JSON draft. `capture` builds the draft map and passes it through
 * `fromDraft`, so new and restored records face the same checks. It then writes the bytes
 * atomically to the path `source()` derives from `custody` and `id`. `draft()` produces the map
 * `fromDraft` reads back, and `releaseAfterAcceptance` deletes the stored bytes.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.JsonElement

// --- Retained files.
data class ChatStoredFile(
    val id: String,
    val generation: String,
    val name: String,
    val mediaType: String,
    val sizeBytes: Int,
    val sha256: String,
    val order: String,
    /** A one-way private locator, never a filesystem path or bytes. */
    val custody: String,
) {
    /** Writes chosen bytes into private storage and returns their retained descriptor. */
    companion object {
        fun capture(
            raw: ByteArray,
            name: String,
            type: String,
            generation: String,
            origin: String,
            account: String,
            latest: String?,
        ): ChatStoredFile {
            pre(origin.isNotEmpty() && account.isNotEmpty()) { "exact original account" }
            // 26214400 is 25 × 1024 × 1024, the same 25 MiB bound that `fromDraft` and `draft`
            // enforce.
            if (raw.size > 26214400) {
                throw ChiefError(
                    ChiefError.Code.INVALID_INPUT,
                    "Choose a file within 25 MiB.",
                )
            }

            // Only a plausible millisecond prefix of the latest order is trusted.
            val previous = latest?.substringBefore(':')?.toLongOrNull()
                ?.takeIf { it >= 0L && it < 9000000000000000L } ?: 0L
            // The order stays strictly after the latest one even if the clock lags. For example,
            // latest "1700000000000500:x" with clock 1700000000000000 gives 1700000000000501,
            // padded to 16 digits and suffixed with the new id.
            val ordered = maxOf(System.currentTimeMillis(), previous + 1)
            val id = UUID.randomUUID().toString()
            // Validation and the custody locator are settled here, before any bytes touch disk, so
            // a rejected name or type leaves nothing stored.
            val attachment = fromDraft(
                ChiefJson.element(
                    mapOf(
                        "id" to id,
                        "generation" to generation,
                        "name" to name,
                        "media_type" to type,
                        "size_bytes" to raw.size,
                        "sha256" to digest(raw),
                        "order" to "${ordered.toString().padStart(16, '0')}:$id",
                    ),
                ),
                origin = origin,
                account = account,
            )
            val destination = attachment.source()
            // The parent is the per-custody directory, created on first use.
            val root = requireNotNull(destination.parentFile)
            if (!root.isDirectory && !root.mkdirs()) throw IOException("File storage could not be created")
            // AtomicFile writes to a side file and renames it on `finishWrite`. `failWrite`
            // discards that side file, so a failed write does not leave a partial file at the
            // destination.
            val atomic = AtomicFile(destination)
            val output = atomic.startWrite()
            try {
                output.write(raw)
                atomic.finishWrite(output)
            } catch (failure: IOException) {
                atomic.failWrite(output)
                throw failure
            }
            return attachment
        }

        /**
         * Each byte becomes two lowercase hex digits, giving 64 characters that match the checks
         * in `fromDraft` and `source`.
         */
        fun digest(raw: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(raw).joinToString("") { "%02x".format(it) }

        fun fromDraft(value: JsonElement, origin: String, account: String): ChatStoredFile {
            val idText = value["id"].string
            val boundGeneration = value["generation"].string
            val filename = value["name"].string
            val contentType = value["media_type"].string
            val byteCount = value["size_bytes"].int
            val digest = value["sha256"].string
            val ordered = value["order"].string
            // Rejects the draft unless both ids pass `ChatApi.isUuid`. The name must be 1–255 code
            // points with no control characters. The media type must be 1–200 printable ASCII
            // characters without spaces. The size must be within 25 MiB, the digest 64 lowercase
            // hex characters, and the order at most 100 characters; the order's content is not
            // checked.
            if (
                idText == null ||
                !ChatApi.isUuid(idText) ||
                boundGeneration == null ||
                !ChatApi.isUuid(boundGeneration) ||
                filename.isNullOrEmpty() ||
                filename.codePointCount(0, filename.length) > 255 ||
                filename.any(Char::isISOControl) ||
                contentType.isNullOrEmpty() ||
                contentType.length > 200 ||
                !contentType.all { it in '!'..'~' } ||
                byteCount == null ||
                byteCount !in 0..26214400 ||
                digest == null ||
                !digest.matches(Regex("[a-f0-9]{64}")) ||
                ordered == null ||
                ordered.length > 100
            ) {
                throw ChiefError.unreadable("retained file selection")
            }
            // The locator is a one-way hash of the origin and the case-folded account.
            val custody = digest("$origin\n${account.lowercase(Locale.ROOT)}".toByteArray(Charsets.UTF_8))
            return ChatStoredFile(
                idText,
                boundGeneration,
                filename,
                contentType,
                byteCount,
                digest,
                ordered,
                custody,
            )
        }
    }

    fun source(): File {
        // A canonical UUID and a hex custody contain no path separators, so the file lands exactly
        // at root/custody/id.
        pre(
            UUID.fromString(id).toString() == id &&
                custody.matches(Regex("[a-f0-9]{64}")),
        ) { "validated private locator" }
        return File(File(ChatFileStorage.root(), custody), id)
    }

    /** Deletes the custody copy once it has been accepted. */
    fun releaseAfterAcceptance() {
        val exact = source()
        // A failed delete is tolerated when the file is already gone, so repeating the release
        // does not throw.
        if (!exact.delete() && exact.exists()) throw IOException("Accepted original cleanup failed")
    }

    /**
     * Custody is left out; `fromDraft` recomputes it, so restoring must use the same origin and
     * account to locate the bytes.
     */
    fun draft(): Map<String, Any?> {
        pre(sizeBytes in 0..26214400) { "bounded original" }
        return mapOf(
            "id" to id,
            "generation" to generation,
            "name" to name,
            "media_type" to mediaType,
            "size_bytes" to sizeBytes,
            "sha256" to sha256,
            "order" to order,
        )
    }
}
