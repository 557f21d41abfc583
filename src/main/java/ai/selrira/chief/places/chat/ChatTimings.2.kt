package ai.selrira.chief.places.chat

import androidx.compose.ui.Modifier

/** Attaches the thread's timing to this modifier. */
fun Modifier.timedThread(thread: ChatThread): Modifier =
    then(TimedElement(thread, false))

/** Attaches the thread's timing to the composer under the transcript. */
fun Modifier.timedComposer(thread: ChatThread): Modifier =
    then(TimedElement(thread, true))
