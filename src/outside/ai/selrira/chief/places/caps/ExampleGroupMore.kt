package ai.selrira.chief.places.caps

import androidx.compose.runtime.Composable

/** The row that summarizes how many more examples there are. */
@Composable
fun ExampleGroupMore(more: Int?, show: () -> Unit) = MoreRow(more, show)
