package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/**
 * What mail lets Chief learn about the account owner, if anything.
 */
public data class MailLearning(
    /** Whether mail has anything to offer. */
    public val mail: Boolean,
    /** People Chief must be allowed to read. */
    public val people: List<Person>,
    /** Every word the card carries. */
    public val words: Words,
    /** One sentence Chief said about what it found, if any. */
    public val said: String?,
) {
    public data class Person(
        /** Stable id of the row. */
        public val key: String,
        public val name: String,
        public val line: String,
        public val add: String,
        public val addresses: List<String>,
    ) {
        public companion object {
            /**
             * Returns null rather than throwing, so one bad row drops only that person; a missing
             * or non-string address is dropped without losing the row.
             */
            public fun of(row: JsonElement): Person? {
                // A row missing any of its text fields is skipped.
                val key = ChatJson.text(row.get("key")) ?: return null
                return Person(
                    key = key,
                    name = ChatJson.text(row.get("name")) ?: return null,
                    line = ChatJson.text(row.get("line")) ?: return null,
                    add = ChatJson.text(row.get("add")) ?: return null,
                    addresses = (row.get("addresses").array ?: emptyList()).mapNotNull { it.string },
                )
            }
        }
    }

    /**
     * Only the address is optional; a null address means the card carries no address sentence.
     */
    public data class Words(
        public val intro: String,
        public val title: String,
        public val sub: String,
        public val people: String,
        public val address: String?,
        public val accounts: String,
        public val never: String,
    )

    public companion object {
        /**
         * A missing "mail" flag, "people" list or required word throws. Bad person rows are
         * dropped, so people can be empty even when the answer listed rows.
         */
        public fun of(answer: JsonElement): MailLearning {
            val words = answer.get("words")

            // Every word but the address is required.
            fun word(key: String): String =
                ChatJson.text(words.get(key)) ?: throw ChiefError.unreadable("chief_mail_learning")

            // Arguments run in order, so the first unreadable part decides which throw happens.
            return MailLearning(
                mail = answer.get("mail").bool ?: throw ChiefError.unreadable("chief_mail_learning"),
                people = (answer.get("people").array ?: throw ChiefError.unreadable("chief_mail_learning"))
                    .mapNotNull { Person.of(it) },
                words = Words(
                    intro = word("intro"),
                    title = word("title"),
                    sub = word("sub"),
                    people = word("people"),
                    address = ChatJson.text(words.get("address")),
                    accounts = word("accounts"),
                    never = word("never"),
                ),
                said = ChatJson.text(answer.get("said")),
            )
        }
    }
}
