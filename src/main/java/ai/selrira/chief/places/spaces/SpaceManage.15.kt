package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.theme.ChiefStatus
import ai.selrira.chief.theme.MenuAction
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.RowFix
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.launch

// Opens the sheet for bringing things in.
private fun bringPressed(open: (ManageSheet) -> Unit) {
    open(ManageSheet.Bring)
}

// Opens a web path from a coroutine on the model's scope.
private fun SpacesModel.openWebPath(handler: UriHandler, path: String) {
    scope.launch { youHereWebTask(handler, this@openWebPath, path) }
}

// People
@Composable
fun PeopleCard(
    spaces: SpacesModel,
    space: String,
    detail: SpaceDetail,
    open: (ManageSheet) -> Unit,
) {
    val here = spaces.people[space]
    val link = spaces.shareLinks[space]
    // Row keys carry a member:, invite: or asks: prefix, so the same id in two lists never gives
    // two rows one key.
    val rows = buildList<CardRow> {
        detail.members.forEach { member ->
            add(CardRow("member:${member.id}", {
                // People who don't manage the space get no menu, and neither does your own row, so
                // you can never change your own role or remove yourself here.
                val management = if (!detail.manages || member.you) emptyList() else buildList {
                    val makeWord = if (member.admin) "Make a member" else "Make a space admin"

                    add(MenuAction(makeWord) {
                        spaces.scope.launch { toggleMemberRole(spaces, member, space) }
                    })

                    add(MenuAction("Remove from the space", disruptive = true) {
                        // The hold key is the same string as this row's key, so keep the two in
                        // step.
                        spaces.holds.hold(
                            "Removed ${member.name}",
                            keys = listOf("member:${member.id}"),
                        ) { removeMember(spaces, member, space) }
                    })
                }
                PageRow(
                    title = if (member.you) "You" else member.name,
                    detail = memberLine(member, here),
                    leading = { memberAvatar(member) },
                    values = management,
                    swipeActionLabel = if (management.isEmpty()) null else member.name,
                )
            }))
        }

        // Invitations not yet taken up.
        detail.invites.forEach { invite ->
            add(CardRow("invite:${invite.id}", {
                // A blank name or a name equal to the email uses the email itself, so no first
                // name is cut from an address.
                val first = if (invite.name.isBlank() || invite.name == invite.email) invite.email
                else SpaceWords.firstName(invite.name)
                val subject = invite.name.ifBlank { invite.email }
                val singleInvitationAction = if (!detail.manages) emptyList() else listOf(
                    MenuAction("Cancel invitation") {
                        spaces.scope.launch { cancelInvite(spaces, invite, space) }
                    },
                )
                PageRow(
                    title = subject, detail = "Invited by email",
                    state = ChiefStatus.WAITING_ON, avatarName = first,
                    leading = { Icon(Icons.Outlined.Email, contentDescription = null) },
                    values = singleInvitationAction,
                    swipeActionLabel = invite.email,
                )
            }))
        }

        // People waiting for approval after asking to join through the share link.
        if (detail.manages && link != null && link.live) {
            // Only links that are live and people still "waiting" show up, and only to managers.
            link.people.filter { it.status == "waiting" }.forEach { asked ->
                add(CardRow("asks:${asked.id}", {
                    PageRow(
                        title = asked.name,
                        state = ChiefStatus.WAITING_ON_YOU,
                        fix = RowFix(
                            "Asks to join through the link", "Review",
                            action = { open(ManageSheet.Share) },
                        ),
                        leading = { Icon(Icons.Outlined.Person, contentDescription = null) },
                        onSelect = { open(ManageSheet.Share) },
                    )
                }))
            }
        }
    }

    // The count covers members only: 3 members and 2 invites shows 3.
    Card(spaces, "People", rows, count = detail.members.size, add = if (!detail.manages) null
    else "Invite" to { invitePressed(open) })
}

// Opens the invitation sheet.
private fun invitePressed(open: (ManageSheet) -> Unit) {
    open(ManageSheet.Invite)
}

// Sets the state to false.
private fun MutableState<Boolean>.hide() {
    value = false
}
