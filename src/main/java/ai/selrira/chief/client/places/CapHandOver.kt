package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.Base64

/**
 * The hand-over: the link to share, with its QR text, prompt and QR PNG.
 */
class CapHandOver(
    val url: String,
    private val qrText: String?,
    val prompt: String?,
    /** Standard-alphabet base64. */
    private val qrPngBase64: String?,
    /** Whether the answer carried a `detail.check` object. */
    val checkable: Boolean,
    /** Evidence from the check the hand-over may have run, or null. */
    val checked: CheckReceipt?,
) {
    init {
        pre(url.isNotEmpty()) { "a hand-over has a link" }
    }

    /** The QR as bytes, or null if it did not decode. */
    val qrPng: ByteArray?
        get() = qrPngBase64?.let {
            try {
                // Decoding runs on every read and is not cached. The basic decoder rejects
                // URL-safe characters, so malformed input yields null instead of throwing.
                Base64.getDecoder().decode(it)
            } catch (e: IllegalArgumentException) {
                null
            }
        }

    companion object {
        /** Null if there is no link at all -- a hand-over without a url is not a
            hand-over. */
        fun of(answer: JsonElement): CapHandOver? {
            // the link is `cap.shareUrl`, else `cap.url`
            val cap = answer["cap"]
            // `shareUrl` is preferred over `url`. With neither, there is no hand-over.
            val url = ChatJson.text(cap["shareUrl"]) ?: ChatJson.text(cap["url"]) ?: return null
            // checkable and checked both come from this one element. checkable is true only when
            // it is an object.
            val check = answer["detail"]["check"]
            return CapHandOver(
                url = url,
                qrText = cap["qrText"].string,
                prompt = cap["prompt"].string,
                qrPngBase64 = answer["qrPngBase64"].string,
                checkable = check is JsonObject,
                checked = CheckReceipt.of(check["receipt"]),
            )
        }
    }
}
