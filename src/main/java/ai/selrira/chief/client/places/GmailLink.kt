package ai.selrira.chief.client.places

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import java.net.URLEncoder

object GmailLink {
    private val ID = Regex("^[A-Za-z0-9_-]{1,100}$")

    // A mailbox: one `@`, and no whitespace, `@`, `/`, `:`, `#`, `?` or `%`
    // on either side of it.
    private val MAILBOX = Regex("^[^\\s@/:#?%]+@[^\\s@/:#?%]+$")

    // `address` may be `account:id`. The id is `threadId` when it has the id
    // shape, else the part after the last colon; with neither there is no link.
    // An account that fails the mailbox shape is dropped and `u/0` is used.
    fun of(address: String?, threadId: String?): String? {
        // A blank address, or one over 400 characters, counts as none; threadId may still supply
        // the id.
        val value = address?.trim()?.takeIf { it.isNotEmpty() && it.length <= 400 }
        val colon = value?.lastIndexOf(':') ?: -1
        // A leading colon or no colon gives no account.
        val account = value?.takeIf { colon > 0 }?.substring(0, colon)
        val id = threadId?.takeIf { it.matches(ID) }
            ?: value?.substring(colon + 1)?.takeIf { it.matches(ID) }
            ?: return null
        val mailbox = account?.takeIf { it.matches(MAILBOX) }
        // The mailbox is URL-encoded into the `u/` segment, so `@` becomes %40.
        val u = mailbox?.let { URLEncoder.encode(it, "UTF-8") ?: "0" } ?: "0"
        val link = "https://mail.google.com/mail/u/$u/#all/$id"
        // POSTCONDITION: the link stays on mail.google.com.
        check(ContractKind.POSTCONDITION, link.startsWith("https://mail.google.com/mail/u/")) { "a Gmail link" }
        return link
    }
}
