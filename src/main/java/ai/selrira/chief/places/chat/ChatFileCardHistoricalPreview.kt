/*
 * Passes the bytes to boundedPreview with a fixed bound of 2880.
 */
package ai.selrira.chief.places.chat

fun historicalPreview(bytes: ByteArray) = boundedPreview(bytes, 2880)
