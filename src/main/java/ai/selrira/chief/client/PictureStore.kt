package ai.selrira.chief.client

import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache

import java.io.File
import java.io.IOException
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Pictures, fetched at a server-side size ([PictureSize]) and decoded at
 * the size they are drawn at. Decoded pictures are kept in memory by key,
 * wire size and bucket, so draws at the same bucket share a bitmap;
 * fetched bytes go through OkHttp's disk cache.
 *
 * Fetches are bounded and redirect-free, and bytes are decoded as
 * pictures or nothing ([decode]). Bytes fetched under one binding are
 * kept only while that binding, and the picture's key, are unchanged.
 */
class PictureStore(
    cacheDir: File,
    base: OkHttpClient = ChiefHttp.shared,
) {
    @Volatile
    private var binding: Binding? = null

    @Volatile
    private var generation = 0L

    private val disk = Cache(File(cacheDir, "pictures"), DISK_BYTES)

    /** Conditional revalidation: an expired entry may come back as a 304. */
    private val cached = base.newBuilder()
        .cache(disk)
        .callTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val response = chain.proceed(chain.request())
                // A revalidation that forbids storing cannot refresh the held copy.
                if (response.code == 304 && response.cacheControl.noStore) {
                    // The response is closed before throwing so its connection is released. As an
                    // IOException, the throw surfaces as a failed call.
                    response.close()
                    throw NoStoreRevalidation()
                }
                return response
            }
        })
        .build()

    /** Bypasses the disk cache. */
    private val uncached = base.newBuilder()
        .cache(null)
        .callTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    private val memory = object : LruCache<String, Bitmap>(memoryBytes()) {
        // Sizing entries in bytes makes maxSize a byte budget, not an entry count.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** One fetch at a time per picture key. */
    private val locks = ConcurrentHashMap<String, Mutex>()

    /**
     * Guards the binding, the generations, the memory commits and the
     * routes journal; suspension points stay outside it.
     */
    private val writes = Any()

    /**
     * Every cached URL per picture key, so [evict] can forget them from
     * disk: OkHttp's `Cache` has no per-entry delete.
     */
    private val routes = HashMap<String, MutableSet<String>>()

    /** Bumped by [evict]; a fetch commits only while its key's count is unchanged. */
    private val keyGenerations = HashMap<String, Long>()

    /** Runs the disk forgetting after [evict]. */
    private val background = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + Boundary.quietWork,
    )

    /**
     * The bound server: the generation guards every cache decision, so
     * bytes fetched under one server are never kept under another's.
     */
    class Binding(
        val server: ChiefServer,
        val tokens: AccessTokenProvider,
        val generation: Long,
    )

    init {
        checkInvariant()
    }

    fun checkInvariant() {
        synchronized(writes) {
            invariant(memory.size() <= memory.maxSize()) { "the decoded pictures fit their budget" }
            invariant(routes.values.all { it.isNotEmpty() }) {
                "a key's routes are listed only while it has some"
            }
        }
    }

    /** Bind a server; loads fetched under an earlier binding are not kept. */
    fun bind(server: ChiefServer, tokens: AccessTokenProvider) {
        synchronized(writes) {
            // A new generation makes every load still holding the old binding fail its commit
            // check.
            generation += 1
            binding = Binding(server, tokens, generation)
        }
        checkInvariant()
    }

    /** A decoded picture already in memory, without suspending. */
    fun cached(picture: Picture, sizePixels: Int): Bitmap? {
        pre(sizePixels > 0) { "a drawn size" }
        return memory.get(memoryKey(picture, sizePixels))
    }

    /**
     * Forget a picture's identity: its decoded sizes leave memory and its
     * cached URLs are forgotten from disk. Untracked keys still
     * invalidate: an in-flight load must not resurrect whatever its fetch
     * was about to commit.
     */
    fun evict(key: String) {
        pre(key.isNotEmpty()) { "a picture's key" }
        val gone = synchronized(writes) {
            // The count is bumped even for keys with no memory or disk entries, so a load already
            // past its baseline read will not commit.
            keyGenerations[key] = (keyGenerations[key] ?: 0L) + 1
            // The snapshot is a copy, so removing keys from the cache while filtering is fine.
            memory.snapshot().keys
                .filter { it.startsWith("$key|") }
                .forEach(memory::remove)
            post(memory.snapshot().keys.none { it.startsWith("$key|") }) {
                "no size of the picture stays"
            }
            // This is null for keys with no journalled URLs, which skips the background walk.
            routes.remove(key)
        }
        // Forgetting walks the disk cache, so it runs in the background.
        if (gone != null && gone.isNotEmpty()) {
            background.launch { forget(gone) }
        }
        checkInvariant()
    }

    /**
     * Drop every decoded picture and every cached entry, and unbind. Loads
     * in flight commit nothing afterwards: the generation they check has
     * moved on.
     *
     * Returns whether the on-disk cache could actually be emptied. Memory
     * is cleared regardless.
     */
    suspend fun clear(): Boolean {
        synchronized(writes) {
            // The generation is bumped under the lock before the disk is emptied, so no in-flight
            // load can commit in between.
            generation += 1
            binding = null
            memory.evictAll()
            routes.clear()
            post(memory.size() == 0) { "no picture stays in memory" }
        }
        val cleared = withContext(Dispatchers.IO) {
            try {
                // This runs on IO because evictAll touches the disk cache.
                disk.evictAll()
                true
            } catch (failure: IOException) {
                Log.w(LOG, "The picture cache could not be emptied (${failure.javaClass.simpleName}).")
                false
            }
        }
        checkInvariant()
        return cleared
    }

    /**
     * A picture, fetched at the size covering [sizePixels] and decoded at
     * that size, or from memory. Null without a binding, when nothing
     * could be fetched, when the bytes do not decode, or when a bind, a
     * clear or an eviction superseded the fetch.
     */
    suspend fun load(picture: Picture, sizePixels: Int): Bitmap? {
        pre(sizePixels > 0) { "a drawn size" }
        memoryKey(picture, sizePixels).let { key ->
            memory.get(key)?.let { return it }

            // The binding and the key's eviction count are captured before any suspension, so the
            // commit below compares against the state this load started under.
            val (target, baseline) = synchronized(writes) {
                val current = binding ?: return null
                val baseline = keyGenerations[picture.key] ?: 0L
                Pair(current, baseline)
            }
            val fetchMutex = locks.getOrPut(picture.key) { Mutex() }
            // There is one mutex per picture key. Loads that waited check memory again instead of
            // fetching a second time.
            fetchMutex.withLock {
                // A competing load may have decoded while we waited: its
                // result is ours.
                memory.get(key)?.let { return it }
                val fetched = fetch(target, picture, PictureSize.forPixels(sizePixels)) ?: return null
                var committed = false
                try {
                    val decoded = withContext(Dispatchers.Default) {
                        // Decoded at the bucket's size, so every size sharing the key is covered.
                        decode(fetched.bytes, maxOf(sizePixels, bucket(sizePixels)))
                    } ?: return null
                    committed = synchronized(writes) {
                        // Committing only while the binding this fetch ran
                        // under is still the bound one and the key has not
                        // been evicted since the fetch began.
                        if (target.generation == generation &&
                            (keyGenerations[picture.key] ?: 0L) == baseline
                        ) {
                            memory.put(key, decoded)
                            // Only URLs that landed on disk are journalled, so evict never walks
                            // the disk cache for network-only fetches.
                            if (fetched.onDisk) {
                                routes.getOrPut(picture.key) { LinkedHashSet() }.add(fetched.url)
                            }
                            true
                        } else {
                            false
                        }
                    }
                    checkInvariant()
                    if (committed) {
                        check(ContractKind.POSTCONDITION, decoded.width > 0 && decoded.height > 0) {
                            "a picture with pixels"
                        }
                        return decoded
                    }
                    return null
                } finally {
                    // This also runs when the decode fails, the commit is refused, or the caller
                    // is cancelled. Every path that keeps nothing removes the bytes just written
                    // to disk.
                    if (!committed && fetched.onDisk) {
                        // Bytes that are not kept must not stay on disk either,
                        // even when the caller is cancelled.
                        withContext(NonCancellable + Dispatchers.IO) {
                            forget(setOf(fetched.url))
                        }
                    }
                }
            }
        }
    }

    /** Network plus disk; null when there are no bytes to show this time. */
    suspend fun fetch(
        target: Binding,
        picture: Picture,
        size: PictureSize,
    ): Fetched? = withContext(Dispatchers.IO) {
        fetchPicture(picture, target, size, cached)
    }

    /** Remove the given URLs from the on-disk cache. */
    fun forget(gone: Set<String>) {
        try {
            val iterator = disk.urls()
            while (iterator.hasNext()) {
                if (iterator.next() in gone) {
                    // Removing through this iterator deletes the entry from the disk cache.
                    iterator.remove()
                }
            }
        } catch (failure: IOException) {
            Log.w(LOG, "A picture's cached copy could not be removed (${failure.javaClass.simpleName}).")
        }
    }

    /**
     * Decodes [bytes] scaled down to [sizePixels] on the short side; null
     * for anything that is not a picture or is too large to decode.
     */
    fun decode(bytes: ByteArray, sizePixels: Int): Bitmap? {
        pre(sizePixels > 0) { "a size to decode at" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // With inJustDecodeBounds nothing is allocated. Bytes that are not a picture leave the
        // dimensions non-positive.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Anything over 4096 on either side is refused before any pixels are decoded.
        if (bounds.outWidth > 4096 || bounds.outHeight > 4096) return null
        var sample = 1
        // Halves while the next halving still keeps the short side at or above the drawn size. For
        // 2000x1500 at 200: 1500/2 and 1500/4 stay above 200, 1500/8 = 187 does not, so the sample
        // is 4 and the decode is 500x375.
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= sizePixels) {
            sample *= 2
        }
        val sampled = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sampled) ?: return null
        val shortSide = minOf(decoded.width, decoded.height)
        if (shortSide <= sizePixels) return decoded
        // Continuing that example, the factor is 200/375, so 500x375 scales to 266x200. maxOf(1,
        // …) keeps a very thin picture at least one pixel wide.
        val factor = sizePixels.toFloat() / shortSide
        return Bitmap.createScaledBitmap(
            decoded,
            maxOf(1, (decoded.width * factor).toInt()),
            maxOf(1, (decoded.height * factor).toInt()),
            true,
        ).also { if (it !== decoded) decoded.recycle() }
    }

    /** Bytes the store hands from its fetch to the decode step. */
    class Fetched(val bytes: ByteArray, val url: String, val onDisk: Boolean)

    /** Thrown when a picture's revalidation says no-store. */
    class NoStoreRevalidation : IOException("a picture's revalidation said no-store")

    companion object {
        private const val DISK_BYTES = 32L * 1024 * 1024

        private const val LOG = "PictureStore"

        /** The sizes decoded pictures are cached at. */
        @JvmField
        val BUCKETS = intArrayOf(32, 48, 64, 96, 128, 192, 256, 384, 512)

        /**
         * The format is key|wire|bucket. Sizes 97 through 128 share bucket 128, so they share one
         * bitmap when the wire size also matches.
         */
        fun memoryKey(picture: Picture, sizePixels: Int): String =
            "${picture.key}|${PictureSize.forPixels(sizePixels).wire}|${bucket(sizePixels)}"

        /**
         * The budget is one sixteenth of the heap, clamped to 4–32 MiB. For example, a 256 MiB
         * heap gives 16 MiB.
         */
        fun memoryBytes(): Int = (Runtime.getRuntime().maxMemory() / 16)
            .coerceIn(4 * 1024 * 1024L, 32 * 1024 * 1024L).toInt()

        /**
         * Sizes above 512 fall back to 512, so a request for 600 is decoded at 600 but keyed as
         * 512.
         */
        internal fun bucket(sizePixels: Int): Int =
            (BUCKETS.firstOrNull { it >= sizePixels } ?: BUCKETS.last()).also {
                check(ContractKind.POSTCONDITION, it in 32..512) { "a bucket" }
            }
    }
}
