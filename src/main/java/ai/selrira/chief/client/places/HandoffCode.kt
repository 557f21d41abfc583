package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre
import java.util.Base64

/** A pairing code together with the page that carries it. */
class HandoffCode(
    /** The pairing URL. */
    val url: String,
    /** The code itself. */
    val code: String,
    /** A `chief://` link for the app; may be null. */
    val deepLink: String?,
    /** When the code expires, if the server says. */
    val expiresAt: String?,
    /** Base64 PNG of the QR code, if the server sent one. */
    private val qrPngBase64: String?,
) {
    init {
        // An empty url or code fails at construction, so link is never empty.
        pre(url.isNotEmpty() && code.isNotEmpty()) { "a code and the page that carries it" }
    }

    /** The PNG bytes, or null without one or when they do not decode. */
    val qrPng: ByteArray?
        get() = qrPngBase64?.let {
            // Decoded again on every read. Malformed Base64 yields null rather than throwing.
            try {
                Base64.getDecoder().decode(it)
            } catch (e: IllegalArgumentException) {
                null
            }
        }

    /** The scannable link: the app's own scheme when we have it, else the page. */
    val link: String
        get() = deepLink?.takeIf { it.startsWith("chief://") } ?: url
}
