package ai.selrira.chief.shell

/** A sheet a `chief://` link opens over the chat. */
sealed class ChatLinkSheet {
    data object Welcome : ChatLinkSheet()

    data object Invite : ChatLinkSheet()

    data object Domain : ChatLinkSheet()

    data class DomainPerson(val person: String) : ChatLinkSheet()
}
