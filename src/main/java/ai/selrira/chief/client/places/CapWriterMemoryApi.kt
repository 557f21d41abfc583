package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import java.util.UUID

/**
 * What the people who write your caps remember: `chief_cap_memory` lists it,
 * a change is a save through `chief_cap_memory_save`, and a line is forgotten
 * through `chief_forget`.
 */
class CapWriterMemoryApi(private val tools: ToolClient) {

    /** The remembered facts, the first one per handle. */
    suspend fun list(): List<WriterFact> {
        val body = tools.call("chief_cap_memory")
        // A reply without a facts array throws, while single facts that WriterFact.of rejects are
        // dropped, and an empty array gives an empty list.
        val facts = body["facts"].array?.mapNotNull { WriterFact.of(it) }
            ?: throw ChiefError.unreadable("chief_cap_memory")
        val seen = HashSet<String>()
        // add() is false for a handle already seen, so later duplicates drop out and the server's
        // order stays.
        return facts.filter { seen.add(it.handle) }
    }

    /** Change what the writers think, in your words, as you wrote them; returns the line saved. */
    suspend fun change(about: String, words: String): String {
        val phrase = words.trim()
        // The 1,000 limit applies after trimming, so surrounding blanks never count against it.
        if (phrase.isEmpty() || phrase.length > 1000)
            throw ChiefError(ChiefError.Code.INVALID_INPUT, "Say it in 1 to 1,000 characters.")
        // words carries the whole phrase and value only its first 200 characters; a 350-character
        // phrase sends 350 and 200.
        val body = tools.call(
            "chief_cap_memory_save",
            ChiefJson.objectOf(
                "about" to about,
                "words" to phrase,
                "value" to phrase.take(200),
                "session" to "what cap writers remember",
                // A fresh key per intended write.
                "idempotencyKey" to "app:${UUID.randomUUID()}",
            )
        )
        return ChatJson.text(body["line"]) ?: throw ChiefError.unreadable("chief_cap_memory_save")
    }

    /** Forget a line, with one fixed reason. */
    suspend fun forget(handle: String) {
        // The key comes from the handle alone, so forgetting one handle twice sends the same key,
        // and "o/x" and "x" share it.
        tools.call(
            "chief_forget",
            ChiefJson.objectOf(
                "handle" to handle,
                "why" to "Forgotten from what cap writers remember.",
                "idempotencyKey" to "app-forget:${handle.removePrefix("o/")}",
            )
        )
    }
}
