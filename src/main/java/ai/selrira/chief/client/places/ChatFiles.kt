/*
 * Sends a saved chat file to the server and fetches originals back. Each direction first makes a
 * tool call that returns a bytes path, and core.fileTransfer then moves the bytes over that path.
 * Upload checks custody before the tool call. Download checks the fetched bytes against the
 * reference after the transfer.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/** Chief's fail-closed bounded file transfer. Bytes never become inline JSON. */
suspend fun ChatApi.uploadFile(
    conversationId: String,
    file: ChatStoredFile,
    expectedAccount: String,
): JsonElement {
    pre(ChatApi.isId(conversationId)) { "one selected conversation" }
    // The stored custody must be the digest of this server and this account.
    val account = expectedAccount.lowercase(Locale.ROOT)
    if (file.custody != ChatStoredFile.digest("${core.server.origin}\n$account".toByteArray(Charsets.UTF_8))) {
        throw ChiefError(ChiefError.Code.UNAUTHORIZED, "This saved file belongs to another account or server.")
    }
    val prepared = tools.call(
        "chief_file_prepare",
        ChiefJson.objectOf(
            "conversationId" to conversationId,
            "expectedAccount" to expectedAccount,
            "clientFileKey" to "chat:file:${file.id}",
            "draftGeneration" to file.generation,
            "name" to file.name,
            "mediaType" to file.mediaType,
            "sizeBytes" to file.sizeBytes,
            "sha256" to file.sha256,
        ),
    )
    val path = prepared["uploadPath"].string
    // The path must look like a conversation bytes endpoint with no '..' in it; any other reply
    // counts as unreadable and is not followed.
    if (path == null || !path.startsWith("/api/conversations/") || !path.endsWith("/bytes") || path.contains("..")) {
        throw ChiefError.unreadable("chief_file_prepare")
    }
    // The digest the server echoes must match the local one, so bytes are never sent to a record
    // for different content.
    if (prepared["file"]["sha256"].string != file.sha256) {
        throw ChiefError.unreadable("chief_file_prepare")
    }
    // A true ready flag skips the transfer, while a missing or false flag sends the bytes.
    if (prepared["ready"].bool != true) {
        core.fileTransfer(path, file.source())
    }
    return prepared["file"] ?: throw ChiefError.unreadable("ready file")
}

/** Reopen only an original Chief authorized and owns by this exact account. */
suspend fun ChatApi.downloadFile(
    conversationId: String,
    reference: JsonElement,
    expectedAccount: String,
): ByteArray {
    pre(ChatApi.isId(conversationId)) { "one selected conversation" }
    val fileId = reference["attachment_id"].string?.takeIf { ChatApi.isUuid(it) }
        ?: throw ChiefError.unreadable("file identity")
    val status = tools.call(
        "chief_file_status",
        ChiefJson.objectOf(
            "conversationId" to conversationId,
            "fileId" to fileId,
            "expectedAccount" to expectedAccount,
        ),
    )
    val path = status["downloadPath"].string
    // Besides the same path checks used for upload, the server's file record must equal the
    // caller's reference exactly before any bytes are fetched.
    if (path == null || !path.startsWith("/api/conversations/") || !path.endsWith("/bytes") || path.contains("..") ||
        status["file"] != reference
    ) {
        throw ChiefError.unreadable("chief_file_status")
    }
    val bytes = core.fileTransfer(path)
    // Hashing runs on Dispatchers.Default, keeping the work of digesting large byte arrays off the
    // calling dispatcher.
    val digest = withContext(Dispatchers.Default) { ChatStoredFile.digest(bytes) }
    // The declared size and sha256 must both match the downloaded bytes; a missing size_bytes
    // reads as null and also fails.
    if (reference["size_bytes"].int != bytes.size || reference["sha256"].string != digest) {
        throw ChiefError.unreadable("verified original file")
    }
    return bytes
}
