/*
 * Serves one in-memory voice memo, of 1 byte to 8 MiB, to Android media playback.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre

import android.media.MediaDataSource

class VoiceMemoDataSource(
    private val bytes: ByteArray,
) : MediaDataSource() {
    init {
        // At most 8 MiB.
        pre(bytes.isNotEmpty() && bytes.size <= 8_388_608) {
            "bounded original media"
        }
    }

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // Reads outside the bounds return -1, which MediaDataSource takes as end of stream.
        if (position < 0 || position >= bytes.size || offset < 0 || size < 0 ||
            offset > buffer.size - size) return -1
        val start = position.toInt()
        // At the tail, reads are short: asking for 10 bytes at position 95 of 100 copies 5.
        val count = minOf(size, bytes.size - start)
        bytes.copyInto(buffer, offset, start, start + count)
        return count
    }

    override fun getSize(): Long = bytes.size.toLong()
    override fun close() = Unit
}
