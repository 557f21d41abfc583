package ai.selrira.chief.places.manage

import ai.selrira.chief.contract.pre

/**
 * The words that turn a button into something you can say to the Chief, and the short
 * definitions a new builder needs before any of it makes sense.
 */
object ManageWords {

    /** The terms a builder meets here the first time, kept in one voice. */
    val GLOSSARY: List<Pair<String, String>> = listOf(
        "Your Chief" to "your own AI, working for you alone.",
        "Connection" to "an account Chief uses for you, sign-in kept sealed.",
        "Cap" to "a link that lets someone do one thing, within your limits.",
        "Space" to "a shared place for people and their Chiefs.",
    )

    val AGENTS_ASK = AskBar(
        placeholder = "Ask Chief to create, schedule, or change an agent…",
        examples = listOf("Create a daily summary agent", "Which agents can use all my connections?"),
    )

    val CONNECTIONS_ASK = AskBar(
        placeholder = "Ask Chief to connect, fix or remove something…",
        examples = listOf("Connect my Gmail", "Which of my connections need attention?"),
    )

    val CAPS_ASK = AskBar(
        placeholder = "Ask Chief to make, change or stop a cap…",
        examples = listOf("Let people book 30 minutes with me", "Who has used my caps this week?"),
    )

    val PEOPLE_ASK = AskBar(
        placeholder = "Ask Chief to change who can ask what…",
        examples = listOf("Who can use my memory?", "Turn my Chief off in every space"),
    )

    /** A line that phrases a real action as the words a builder would say to the Chief next time. */
    fun tip(phrase: String): String {
        // The phrase is wrapped in curly quotes, so it should not carry quotes of its own or they
        // will show doubled.
        pre(phrase.isNotBlank()) { "a phrase to tell Chief" }
        return "Next time you can just tell your Chief: “$phrase”."
    }

    /** The prompt for asking Chief about a named thing. */
    fun askAbout(name: String): String {
        pre(name.isNotBlank()) { "something named" }
        return "Ask Chief about $name…"
    }

    /**
     * These three name something the builder already has, so a blank name is refused rather than
     * leaving a gap in the sentence.
     */
    fun aboutConnection(name: String): String {
        pre(name.isNotBlank()) { "a connection, named" }
        return "Tell me about my $name connection: what uses it and whether it works."
    }

    fun aboutCap(title: String): String {
        pre(title.isNotBlank()) { "a cap, named" }
        return "Tell me about my cap $title: who has it and how it's been used."
    }

    fun aboutPerson(name: String): String {
        pre(name.isNotBlank()) { "someone, named" }
        return "What can $name ask my Chief, and what can I ask theirs?"
    }

    // The exact words a real control corresponds to, so it always has a sayable form.

    fun connectPhrase(service: String): String =
        "Connect my ${service.ifBlank { "account" }}"

    /**
     * Unlike the prompts above, nothing here is checked: level, first and space go into the
     * sentence exactly as given, so blanks leave gaps.
     */
    fun levelPhrase(level: String, first: String, space: String): String =
        "Set my Chief to $level for $first in $space"

    /**
     * Only the first character is lowercased so the share reads mid-sentence: "Email and Calendar"
     * becomes "email and Calendar".
     */
    fun sharePhrase(first: String, share: String): String =
        "Let $first's requests use ${share.replaceFirstChar { it.lowercase() }}"

    /**
     * A blank example falls back to "an example", giving "Make a cap from an example".
     */
    fun capPhrase(example: String): String =
        "Make a cap from ${example.ifBlank { "an example" }}"
}
