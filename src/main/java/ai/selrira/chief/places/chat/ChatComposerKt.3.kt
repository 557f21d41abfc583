package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.theme.ChiefIcon

import android.content.ContentResolver
import android.net.Uri

import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** The `@handle` of the agent a one-to-one thread is with, or null for shared or unknown threads. */
fun agentHere(model: ChatModel, thread: ChatThread): String? {
    if (thread.shared || thread.id.isEmpty()) return null
    // The agent row's handle wins over the row's agentSlug.
    val handle = model.agentRowFor(thread.id)?.handle ?: model.row(thread.id)?.agentSlug ?: return null
    // Strips every leading "@" and surrounding spaces, so " @@bob " becomes "bob" and then "@bob";
    // a handle of only "@" gives null.
    val bare = handle.trim().trimStart('@').trim()
    if (bare.isEmpty()) return null
    val mention = "@$bare"
    check(ContractKind.POSTCONDITION, mention.startsWith("@") && mention.length > 1) {
        "agent mention must be @-prefixed and non-empty"
    }
    return mention
}

/**
 * Reads a picked file into memory, up to 25 MiB. [progress] gets the display name and the
 * fraction read (null when the size is unknown) once before reading and then after every MiB.
 * Returns the bytes, the display name and the MIME type.
 */
suspend fun readChosenFile(
    resolver: ContentResolver,
    uri: Uri,
    progress: suspend (String, Float?) -> Unit,
): Triple<ByteArray, String, String> {
    // Only a plausible, printable-ASCII MIME type is trusted.
    val mime =
        resolver.getType(uri)?.takeIf { type -> type.length in 3..200 && type.all { c -> c in '!'..'~' } }
            ?: "application/octet-stream"
    var name = "file"
    var size: Long? = null
    resolver.query(uri, arrayOf("_display_name", "_size"), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            val nameIndex = cursor.getColumnIndex("_display_name")
            val sizeIndex = cursor.getColumnIndex("_size")
            if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                // A blank or over-long name keeps the default "file".
                cursor.getString(nameIndex)?.trim()?.takeIf { it.length in 1..1000 }?.let { name = it }
            }
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                // A size of zero or less counts as unknown.
                size = cursor.getLong(sizeIndex).takeIf { it > 0L }
            }
        }
    }
    val declared = size
    val cap = 26_214_400
    // Rejects an oversized file from its declared size before opening the stream at all.
    if (declared != null && declared > cap) {
        throw ChatFileTooLarge(name, declared)
    }
    // 0 when the size is known; null tells the caller progress is indeterminate.
    progress(name, if (declared != null) 0f else null)
    val input = resolver.openInputStream(uri) ?: throw IOException("The original could not be opened")
    val bytes =
        input.use { stream ->
            val out = ByteArrayOutputStream(declared?.toInt()?.coerceIn(8192, cap) ?: 65536)
            val buffer = ByteArray(65536)
            var nextReport = 1_048_576L
            while (true) {
                // Lets cancellation stop the read between chunks.
                coroutineContext.ensureActive()
                val read = stream.read(buffer)
                if (read < 0) break
                // Checked before writing, so the buffer never grows past the cap and the
                // postcondition below holds even when the declared size understated the file.
                if (out.size() + read.toLong() > cap) {
                    // Keep counting past the cap, up to a bound, only to report the real size.
                    var total = out.size() + read.toLong()
                    // Counting stops at 8,000,000,000 bytes, so for larger files the reported
                    // total is a lower bound.
                    while (total < 8_000_000_000L) {
                        coroutineContext.ensureActive()
                        val more = stream.read(buffer)
                        if (more < 0) break
                        total += more.toLong()
                    }
                    throw ChatFileTooLarge(name, total)
                }
                out.write(buffer, 0, read)
                // One read is at most 64 KiB, so it crosses at most one MiB boundary, and stepping
                // nextReport by one MiB is enough.
                if (out.size() < nextReport) continue
                nextReport += 1_048_576L
                progress(
                    name,
                    declared?.let { (out.size().toFloat() / maxOf(it, out.size().toLong())).coerceIn(0f, 1f) },
                )
            }
            out.toByteArray()
        }
    val result = Triple(bytes, name, mime)
    check(ContractKind.POSTCONDITION, result.first.size <= cap) {
        "read file is larger than the cap"
    }
    return result
}

/** The @-mention candidates for this thread that match what is typed, at most six. */
internal fun suggestions(model: ChatModel, thread: ChatThread, typed: String): List<ComposerSuggestion> {
    val out = mutableListOf<ComposerSuggestion>()
    if (thread.shared) {
        if (thread.boundSpace != null) {
            out +=
                ComposerSuggestion(
                    "agents",
                    title = "@agents",
                    detail = "One group answer",
                    icon = ChiefIcon.AGENT,
                )
        }
        // Your Chief is offered only when you are here with an assistant agent.
        if (thread.participants.any { it.you && it.agents.any { a -> a.kind == "assistant" } }) {
            out +=
                ComposerSuggestion(
                    "chief",
                    title = "Your Chief",
                    detail = null,
                    icon = ChiefIcon.AGENT,
                )
        }
        thread.participants.forEach { participant ->
            if (participant.you) return@forEach
            out +=
                ComposerSuggestion(
                    "person:${participant.userId}",
                    title = participant.name,
                    detail =
                        // A guest's name is freely chosen and unverified, so say so.
                        if (model.spaces.isGuest(participant.userId)) "Guest \u00b7 name not verified" else participant.handle,
                    icon = ChiefIcon.PERSON,
                )
        }
        thread.participants.forEach { participant ->
            participant.agents.forEach { agent ->
                // Only agents that take messages and are primary or read here; your own
                // assistant is offered as Your Chief instead.
                val level = model.spaces.readsWhen(agent.agentId)
                // An agent qualifies if it is primary or has a reading level here, and it must
                // accept messages.
                if ((agent.primaryIdentity || level != null) &&
                    agent.acceptsMessages &&
                    !(agent.yours && agent.kind == "assistant")
                ) {
                    out +=
                        ComposerSuggestion(
                            "agent:${agent.agentId}",
                            title = ChatPeopleWords.agentName(agent, participant),
                            detail = level ?: model.spaces.levelLine(agent.agentId) ?: ChatPeopleWords.agentReach(agent, participant),
                            icon = ChiefIcon.AGENT,
                        )
                }
            }
        }
    } else {
        out +=
            ComposerSuggestion(
                "to:",
                title = "Chief",
                detail = null,
                icon = ChiefIcon.AGENT,
            )
        // Only @-prefixed recipients are offered.
        model.recipients.filter { it.value.startsWith("@") }.forEach { recipient ->
            out +=
                ComposerSuggestion(
                    "to:${recipient.value}",
                    title = recipient.label,
                    detail = recipient.detail,
                    icon = if (recipient.value.startsWith("@")) ChiefIcon.AGENT else ChiefIcon.TERMINAL,
                )
        }
    }
    // Candidates are filtered in the order they were added, so earlier entries win the six places.
    return out
        .filter { candidate ->
            ComposerTypedAt.matches(
                typed,
                candidate.title,
                candidate.detail.orEmpty(),
            )
        }
        .take(6)
        .also { filtered ->
            ai.selrira.chief.contract.check(ai.selrira.chief.contract.ContractKind.POSTCONDITION, filtered.size <= 6) {
                "chat composer suggestions kept more than six"
            }
        }
}

/**
 * Completes what is typed after "@" with [choice]. A shared thread mentions the person or agent
 * chosen, asks your Chief, or previews the agents group; a private thread chooses the recipient.
 * [partial] is the typed text the choice replaces.
 */
internal fun ChatModel.completeMention(
    thread: ChatThread,
    composer: ChatThread.Composer,
    partial: String?,
    choice: ComposerSuggestion,
) {
    val id = choice.id
    if (!thread.shared) {
        // "to:abc" looks up "abc"; an empty rest, or no match, chooses Chief.
        val value = id.removePrefix("to:")
        composer.chooseRecipient(recipients.firstOrNull { it.value == value }.takeIf { value.isNotEmpty() }, partial)
        return
    }
    when {
        id == "agents" -> composer.previewAgents(partial)
        // "chief" and "chief:" leave no device; "chief:abc" names device abc.
        id == "chief" || id.startsWith("chief:") ->
            composer.setChief(true, id.removePrefix("chief").removePrefix(":").takeIf { it.isNotEmpty() }, partial)
        id.startsWith("person:") ->
            thread.participants.firstOrNull { id == "person:" + it.userId }
                ?.let { composer.mention(ChatPeopleWords.choice(it), partial) }
        else -> thread.participants
            .flatMap { participant -> participant.agents.map { participant to it } }
            .firstOrNull { (_, agent) -> id == "agent:" + agent.agentId }
            ?.let { (participant, agent) -> composer.mention(ChatPeopleWords.choice(agent, participant), partial) }
    }
}
