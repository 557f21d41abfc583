package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.DirectorySort
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * The words the sidebar says when a row is archived, sorted, put in the person's order,
 * kept or restored.
 */
object ChatSidebarWords {
    /** The note shown when a row is archived, chosen by the kind of row its key names. */
    fun archived(archive: SidebarArchive): String {
        val key = archive.key
        // A key with none of these prefixes falls to the last phrase.
        val phrase = when {
            key.startsWith("space:") -> "Archived. It comes back when someone mentions or answers you."
            key.startsWith("agent:") -> "Archived. It shows again while ${archive.name} needs you."
            key.startsWith("managed:") -> "Archived ${archive.name}. It comes back when there's something for you."
            else -> "Archived. It comes back when ${archive.name} writes to you."
        }
        // Every branch must begin with "Archived"; a new phrase that doesn't fails this check.
        check(ContractKind.POSTCONDITION, phrase.startsWith("Archived")) { "the Archive's words" }
        return phrase
    }

    /** The note shown when a discussion is archived; long titles are shortened. */
    fun discussionArchived(title: String): String {
        // An empty title fails here rather than yielding "Archived # ."
        pre(title.isNotEmpty()) { "a discussion is named" }
        // This caps the label at 48 characters. A 60-character title keeps 47 plus the ellipsis,
        // and one of exactly 48 stays whole.
        val label = if (title.length > 48) title.take(47) + "…" else title
        val phrase = "Archived # $label. Its messages stay, for everyone in the space."
        check(ContractKind.POSTCONDITION, phrase.startsWith("Archived # ")) { "the words name it" }
        return phrase
    }

    /** A list switched to the manual order. */
    fun inYourOrder(list: String): String {
        pre(list.isNotEmpty()) { "a list is named" }
        return "$list is in your order now"
    }

    /** A list's sort changed. */
    fun sorted(list: String, sort: DirectorySort): String {
        pre(list.isNotEmpty()) { "a list is named" }
        // There is no else, so each DirectorySort value needs its own phrase.
        return when (sort) {
            DirectorySort.AZ -> "$list sorted A–Z"
            DirectorySort.RECENT -> "$list sorted by Recent"
            DirectorySort.MANUAL -> "$list in your order"
        }
    }

    /** The refusal when a row still needs the person. */
    fun needsYouFirst(name: String): String {
        pre(name.isNotEmpty()) { "a row is named" }
        return "$name needs you first. Answer what's waiting, then archive it."
    }

    /** A row stayed in the list because it has something for the person. */
    fun stayed(name: String): String {
        pre(name.isNotEmpty()) { "a row is named" }
        return "$name has something for you, so it stayed in your list."
    }

    /** An archived row came back. */
    fun restored(name: String): String {
        pre(name.isNotEmpty()) { "a row is named" }
        return "Restored $name"
    }
}
