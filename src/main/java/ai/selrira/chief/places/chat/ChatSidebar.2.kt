package ai.selrira.chief.places.chat

import ai.selrira.chief.guard.DropdownMenuItem
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.Tokens.Border
import ai.selrira.chief.theme.Tokens.Radius
import ai.selrira.chief.theme.Tokens.Size
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

// Overflow button for the chat list sidebar; only shown when the directory can be arranged.
// Opens a menu with "mark all read", "new group" and "arrange".
@Composable
fun SidebarMenu(chat: ChatModel) {
	// A null directory or a null arranges flag counts as false here, so the whole menu is hidden
	// unless arranges is exactly true.
	if (chat.directory?.arranges != true) return
	val colors = Chief.colors
	var open by remember { mutableStateOf(false) }
	Box {
		// The outer box carries the click and the TOUCH-sized hit area; the inner 34dp chip is
		// only the visible button.
		Box(
			modifier = Modifier
				.size(TOUCH)
				.clickable(role = Role.Button) { open = true }
				.semantics { contentDescription = "More" },
			contentAlignment = Alignment.Center,
		) {
			Box(
				modifier = Modifier
					.size(34.dp)
					.background(colors.surface, RoundedCornerShape(Radius.md))
					.border(Border.hairline, colors.line, RoundedCornerShape(Radius.md)),
				contentAlignment = Alignment.Center,
			) {
				ChiefIconView(ChiefIcon.MORE, tint = colors.text, size = Size.iconSmall)
			}
		}
		// Being inside the same Box as the button, the menu opens anchored to it.
		DropdownMenu(
			expanded = open,
			onDismissRequest = { open = false },
			modifier = Modifier.background(colors.surface),
		) {
			// Each item closes the menu before acting, so it never stays open after a choice.
			DropdownMenuItem(
				text = { Text("Mark all read", color = colors.text) },
				onClick = {
					open = false
					chat.markAllRead()
				},
			)
			DropdownMenuItem(
				text = { Text("New group", color = colors.text) },
				onClick = {
					open = false
					chat.sidebarSheet = ChatModel.SidebarSheet.NewGroup()
				},
			)
			DropdownMenuItem(
				text = { Text("Arrange", color = colors.text) },
				onClick = {
					open = false
					chat.sidebarSheet = ChatModel.SidebarSheet.Arrange
				},
			)
		}
	}
}
