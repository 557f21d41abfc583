/*
 * An exception carrying a name and a Long bytes value, without a message.
 */
package ai.selrira.chief.places.chat

class ChatFileTooLarge(val name: String, val bytes: Long) : Exception()
