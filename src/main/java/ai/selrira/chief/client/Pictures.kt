package ai.selrira.chief.client

import ai.selrira.chief.contract.pre
import java.io.IOException
import java.util.Base64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A person's picture: the same-site [path] it is read from, and the [key] that names it in the
 * caches. An [anonymous] picture is read without the owner's token.
 */
data class Picture(val key: String, val path: String, val anonymous: Boolean = false) {
    companion object {
        /**
         * A picture field: a same-site path, or an object with `path` (or `url`) and an optional
         * `key`; anything else is no picture.
         */
        fun of(value: JsonElement?, anonymous: Boolean = false): Picture? {
            val path = value.string ?: value["path"].string ?: value["url"].string ?: return null
            if (!path.startsWith("/") || path.startsWith("//") || path.length > 2_000) return null
            val key = value["key"].string?.takeIf { it.isNotEmpty() } ?: path.substringBefore('?')
            return Picture(key, path, anonymous)
        }
    }
}

/** The size a picture is fetched at from the server; [wire] is the `size` the route takes. */
enum class PictureSize(val pixels: Int, val wire: String) {
    SMALL(64, "small"),
    MEDIUM(192, "medium"),
    LARGE(512, "large");

    companion object {
        /** The smallest size covering [pixels], or the largest. */
        fun forPixels(pixels: Int): PictureSize = entries.firstOrNull { it.pixels >= pixels } ?: LARGE
    }
}

/** What the server says about the owner's own picture. */
data class PictureState(
    /** A picture is set. */
    val set: Boolean,
    /** Where it came from, e.g. `upload` or `google`. */
    val owner: String?,
    /** Chief suggests adding one. */
    val nudging: Boolean,
    /** The server offers the Google import. */
    val googleAvailable: Boolean,
) {
    companion object {
        fun of(value: JsonElement?): PictureState? {
            val set = value["set"].bool ?: return null
            return PictureState(set, value["owner"].string, value["nudging"].bool == true,
                value["googleAvailable"].bool == true)
        }
    }
}

/** A place whose people's pictures are read together, e.g. a conversation. */
data class PicturePlace(val kind: String, val id: String)

/** The owner's own picture, over the owner's routes. */
class PicturesApi(private val owner: OwnerClient) {
    /** The picture and its state as the server holds them. */
    suspend fun own(): OwnPicture {
        val answer = owner.get("/pictures/me")
        return OwnPicture(Picture.of(answer["picture"]), PictureState.of(answer["state"]))
    }

    /** Sends a JPEG as the owner's picture; the server's new picture comes back. */
    suspend fun upload(jpeg: ByteArray): Picture? {
        pre(jpeg.isNotEmpty()) { "a photo" }
        val answer = owner.post("/pictures/me", ChiefJson.objectOf(
            "jpeg" to Base64.getEncoder().encodeToString(jpeg),
        ), timeoutSeconds = 60)
        return Picture.of(answer["picture"])
    }

    suspend fun remove() {
        owner.post("/pictures/me/remove", JsonObject(emptyMap()))
    }

    /** The address that starts the Google import in the browser. */
    suspend fun googleStart(): String {
        val answer = owner.post("/pictures/me/google", JsonObject(emptyMap()))
        return answer["url"].string?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
            ?: throw ChiefError.unreadable("POST /api/v1/pictures/me/google")
    }
}

/**
 * Fetches [picture] at [size] for [target]'s server through [client]; null when there are no bytes
 * to show this time.
 */
suspend fun fetchPicture(
    picture: Picture,
    target: PictureStore.Binding,
    size: PictureSize,
    client: OkHttpClient,
): PictureStore.Fetched? {
    val url = target.server.url(picture.path.substringBefore('?'), pictureQuery(picture.path) + ("size" to size.wire))
    val request = Request.Builder().url(url).header("Accept", "image/*").apply {
        if (!picture.anonymous) header("Authorization", "Bearer ${target.tokens.accessToken()}")
    }.build()
    return try {
        client.newCall(request).execute().use { response ->
            val body = response.body
            if (response.code != 200 || body == null) return null
            val source = body.source()
            // More than 8 MiB is not a picture this app draws.
            if (source.request(PICTURE_CEILING + 1L)) return null
            // The cached client may have stored the bytes, so the URL is journalled for eviction.
            PictureStore.Fetched(source.buffer.readByteArray(), url.toString(), onDisk = true)
        }
    } catch (e: IOException) {
        null
    }
}

private const val PICTURE_CEILING = 8 * 1024 * 1024

private fun pictureQuery(path: String): List<Pair<String, String?>> =
    path.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.map {
        it.substringBefore('=') to it.substringAfter('=', "")
    }
