// Part of the stand-in Chief server (see StandInServer.kt): what other parties do in a conversation, by verb, for the
// driver's `as "who" verb words…` action. Each verb calls the helper the tests call (Thread.kt, Chat.kt) with the
// script's words, in the person's own Chief conversation unless it says otherwise, and answers what it did.
package stubs

import java.time.Instant
import java.net.URLConnection
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** The id of [p]'s own Chief conversation. */
private fun chief(p: Party) = chiefConversation(p.me).text("id")!!

/** The newest message [p]'s account wrote, in any of its conversations: (conversation id, message). */
private fun lastOfMine(p: Party): Pair<String, JsonObject> = p.me.list("conversations").flatMap { c ->
    messagesOf(p.server, c.text("id")!!).filter { it.text("author_id") == p.me.id }.map { c.text("id")!! to it }
}.maxByOrNull { Instant.parse(it.second.text("created_at")) } ?: error("${p.me.name} has written nothing yet")

/** The script's word at [at], else an error saying what the verb needs there. */
private fun Party.need(at: Int, what: String): String = words.getOrNull(at) ?: error("say $what")

internal fun registerOthers(server: StandInServer) {
    // A person (by e-mail) writes in their conversation with me, made as the stand-in makes it when they have none;
    // I myself, from another device, write in my Chief conversation; Chief or an agent (by name) says it there.
    server.others["says"] = { p ->
        val text = p.need(0, "the words")
        when {
            !p.who.contains('@') -> post(p.server, chief(p), buildJsonObject { put("role", "assistant"); put("agent", p.who); put("text", text); put("revision", 1) })
                .also { if (p.who == "Chief") chiefAnswers(p.server, chief(p), it.text("id")!!) }
            p.who.equals(p.me.email, ignoreCase = true) -> postMessage(p.server, p.me, chief(p), text)
            else -> {
                val them = p.server.account(p.who)
                val with = p.server.tools.getValue("chief_conversation_with")(ToolCall(p.server, them, "their-phone", buildJsonObject { put("userId", p.me.id) }, null))
                postMessage(p.server, them, (with as JsonObject).text("conversationId")!!, text)
            }
        }
        "${p.who} says \"$text\" to ${p.me.name}"
    }
    // Chief asks in my Chief conversation; an agent (by name) asks with options, waiting in the Waiting door.
    server.others["asks"] = { p ->
        val question = p.need(0, "the question")
        if (p.who == "Chief") "Chief asks \"$question\" (question ${chiefAsks(p.server, p.me, chief(p), question)})"
        else "${p.who} asks \"$question\" with ${p.words.drop(1)} (waiting ${ask(p.server, p.me, p.who, question, p.words.drop(1))})"
    }
    server.others["asks-whom"] = { p ->
        val (conversation, message) = lastOfMine(p)
        chiefAsksWhom(p.server, conversation, message.text("id")!!)
        "Chief asks whose Chief \"${message.text("text")}\" is for"
    }
    server.others["files-card"] = { p ->
        val title = p.need(0, "the card's title")
        "Chief files the card \"$title\" with ${p.words.drop(1)} (card ${fileCard(p.server, p.me, chief(p), title, p.words.drop(1))})"
    }
    server.others["works"] = { p ->
        val title = p.need(0, "what Chief works on")
        "Chief works on \"$title\", steps ${p.words.drop(1)} (turn ${chiefWorks(p.server, p.me, chief(p), title, p.words.drop(1))})"
    }
    server.others["runs"] = { p ->
        val machine = p.need(0, "the computer")
        "Chief runs ${p.me.name}'s request on $machine (work ${chiefRuns(p.server, p.me, chief(p), machine)})"
    }
    server.others["sharing-fails"] = { p ->
        val work = worksOf(p.server, chief(p)).lastOrNull()?.text("id") ?: error("no work runs; use runs first")
        sharingFails(p.server, chief(p), work)
        "sharing work $work's report ran out of tries"
    }
    // The file's content is the words, or the bytes of the file they name.
    server.others["sends"] = { p ->
        val name = p.need(0, "the file's name")
        val given = p.need(1, "what the file holds (words or a path)")
        val bytes = java.io.File(given).takeIf { it.isFile }?.readBytes() ?: given.encodeToByteArray()
        val conversation = if (p.who.contains('@')) error("a person's file comes from their device; sends is for Chief or an agent") else chief(p)
        sendsFile(p.server, conversation, p.who, name, bytes, URLConnection.guessContentTypeFromName(name) ?: "text/plain")
        "${p.who} sends $name (${bytes.size} bytes)"
    }
    server.others["waits-for"] = { p ->
        val machine = p.need(0, "the computer")
        val (conversation, message) = lastOfMine(p)
        requestWaits(p.server, p.me, conversation, message.text("id")!!, machine)
        "\"${message.text("text")}\" waits for $machine"
    }
    // The tasks are earlier messages of mine, named by their words.
    server.others["asks-which-work"] = { p ->
        val (conversation, message) = lastOfMine(p)
        val tasks = p.words.map { w -> (messagesOf(p.server, conversation).firstOrNull { it.text("text") == w && it.text("author_id") == p.me.id } ?: error("no message of yours says \"$w\"")).text("id")!! to w }
        requestWaits(p.server, p.me, conversation, message.text("id")!!, null, tasks.ifEmpty { error("say the earlier messages it may continue") })
        "\"${message.text("text")}\" waits for ${p.me.name} to choose among ${p.words}"
    }
    server.others["needs-leave"] = { p ->
        val owner = p.server.account(p.need(0, "whose leave (an e-mail)"))
        val (conversation, message) = lastOfMine(p)
        needsLeave(p.server, conversation, message.text("id")!!, owner)
        "\"${message.text("text")}\" needs ${owner.name}'s leave"
    }
    server.others["drafts"] = { p ->
        val text = p.need(0, "the draft")
        val to = p.server.account(p.need(1, "whom it is to (an e-mail)"))
        "${p.who} drafts \"$text\" for ${p.me.name} to send to ${to.name} (card ${draftToSend(p.server, p.me, p.who, text, to)})"
    }
    // Chief clears a card waiting on me (by its title), saying why; it can be brought back from Waiting.
    server.others["clears"] = { p ->
        val title = p.need(0, "the card's title")
        "Chief clears \"$title\" (card ${chiefClears(p.server, p.me, title, p.need(1, "why Chief cleared it"))})"
    }
    server.others["uses"] = { p ->
        val cap = p.need(0, "the cap")
        val command = p.need(1, "the command")
        val folder = p.need(2, "the folder")
        "${p.who} asks to run \"$command\" in $folder with $cap (use ${commandUse(p.server, p.me, p.who, cap, command, folder)})"
    }
}
