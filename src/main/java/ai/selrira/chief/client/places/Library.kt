package ai.selrira.chief.client.places

/** A URL the app may open, nowhere else's scheme. */
fun webPage(uri: String?): String? {
    uri ?: return null
    // Only these two prefixes pass, case-sensitively; anything else yields null.
    if (uri.startsWith("https://")) return uri
    if (uri.startsWith("http://")) return uri
    return null
}

/** The same, said of the address. */
@JvmName("webPageOf")
fun String?.webPage(): String? = webPage(this)
