package ai.selrira.chief.places.chat

/** Where an open thread goes: over the whole screen, beside the chat, or over its edge. */
enum class ThreadLayout { SCREEN, BESIDE, OVER }
