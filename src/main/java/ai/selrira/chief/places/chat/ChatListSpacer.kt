package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Empty item that only adds bottom space to the list. */
@Composable
internal fun LazyItemScope.SheetFooter() =
    Box(Modifier.padding(bottom = Tokens.Space.S6))
