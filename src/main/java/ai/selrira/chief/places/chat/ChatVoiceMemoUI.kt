/*
 * Composables that record, stage, play back and show transcripts of voice memos in a chat thread.
 * ChatVoiceMemoComposer keeps one ChatVoiceRecording per thread and composer. It drives that
 * recording from a hold-and-slide gesture, Enter or Space, or an accessibility action, and passes
 * the microphone button into the caller's input slot. A memo staged on the composer is shown
 * through ChatVoiceMemoPlayback. Playback keeps one VoiceMemoPlayer per memo, polls its position
 * while it plays, and uses a waveform scrubber when decoding yields an envelope, or a plain slider
 * when it does not. On lifecycle ON_STOP the recorder is finished and the player is paused, and
 * both are torn down when their effects leave composition.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatVoiceMemo
import ai.selrira.chief.client.places.ThreadVoiceTranscript
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.onGloballyPositioned
import ai.selrira.chief.guard.onKeyEvent
import ai.selrira.chief.guard.pointerInput
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.guard.TextButton
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.guard.rememberLauncherForActivityResult
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens

import android.Manifest
import android.content.pm.PackageManager

import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import kotlinx.coroutines.delay

/** The staged recorder above a thread composer. */
@Composable
fun ChatVoiceMemoComposer(
    thread: ChatThread,
    composer: ChatThread.Composer,
    dismissKeyboard: () -> Unit,
    input: @Composable (@Composable () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on thread and composer, so changing either builds a new recording; the old one is
    // cancelled by the DisposableEffect below, whose key changes with it. It holds the application
    // context, not the activity's.
    val recording = remember(thread, composer) {
        ChatVoiceRecording(context.applicationContext, scope, thread, composer)
    }
    var microphone by remember(thread) { mutableStateOf<LayoutCoordinates?>(null) }
    // The result only posts a notice and never starts recording, so after granting access the user
    // has to press the button again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        thread.setNotice(
            if (granted) "Microphone ready. Hold Voice memo to record, or use its accessibility action to lock recording."
            else "Allow microphone access in Android settings to record a voice memo.",
        )
    }
    // When permission is missing, this call launches the request and starts nothing. The locked
    // flag only reaches recording.start once permission is already granted.
    val startRecording: (Boolean) -> Unit = { locked ->
        dismissKeyboard()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permission.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            recording.start(locked)
        }
    }
    // Keyed on recording and lifecycle. On ON_STOP, a recording still running is finished with
    // false, the same call the Stop button makes. Throwables for which Boundary.contains is true
    // are ended with Boundary.workEnded, and all others are rethrown.
    DisposableEffect(recording, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && recording.recording) {
                try {
                    recording.finish(false)
                } catch (e: Throwable) {
                    if (!Boundary.contains(e)) throw e
                    Boundary.workEnded()
                }
            }
        }
        lifecycle.addObserver(observer)
        // Runs when the recording or lifecycle changes or the composable leaves. It detaches the
        // observer first and then cancels the recording.
        onDispose {
            lifecycle.removeObserver(observer)
            recording.cancel()
        }
    }
    val color = Chief.colors
    // Gesture thresholds are converted to pixels for the current density. At density 2.0, an
    // upward slide of more than 128 px locks and a leftward slide of more than 192 px cancels.
    val lockDistance = with(LocalDensity.current) { 64.dp.toPx() }
    val cancelDistance = with(LocalDensity.current) { 96.dp.toPx() }
    val voiceMemo = composer.voiceMemo
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // Read once into a local, so the staged row and its remove button use a single snapshot of
        // composer.voiceMemo.
        if (voiceMemo != null) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    ChatVoiceMemoPlayback(voiceMemo)
                }
                Box(
                    Modifier.size(Tokens.Size.target).clickable(role = Role.Button) {
                        composer.removeVoiceMemo()
                    }.semantics { contentDescription = "Remove voice memo" },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(Modifier.size(24.dp).background(color.subtle, CircleShape), contentAlignment = Alignment.Center) {
                        ChiefIconView(ChiefIcon.CLOSE, color.textSecondary, size = 12.dp)
                    }
                }
            }
        }
        // The status row stays visible while finishing, and its label checks finishing before
        // locked, so "Saving voice memo…" takes precedence.
        if (recording.recording || recording.finishing) {
            Column(horizontalAlignment = Alignment.Start) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ChiefText(if (recording.finishing) "Saving voice memo…" else if (recording.locked) "Recording locked" else "Recording", ChiefType.small, color.textSecondary)
                    // elapsedMs is narrowed to Int for voiceTime. For example, 75,400 ms becomes
                    // "1:15".
                    ChiefText(voiceTime(recording.elapsedMs.toInt()), ChiefType.small, color.text)
                    ChatVoiceWaveformBars(
                        recording.levels,
                        Modifier.weight(1f).height(28.dp).semantics {
                            // Falls back to a fixed description whenever levelWords is null.
                            contentDescription = recording.levelWords ?: "Microphone level"
                        },
                        fromEnd = true,
                        clearSemantics = false,
                    )
                    // Only a held (unlocked) recording gets this Cancel. A locked one gets the
                    // Stop, Transcribe and Cancel row below instead, and Transcribe is the only
                    // path that passes true to finish.
                    if (recording.recording && !recording.locked) {
                        TextButton(onClick = recording::cancel) {
                            Text("Cancel")
                        }
                    }
                }
                if (recording.locked) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        TextButton(onClick = { recording.finish(false) }) { Text("Stop") }
                        TextButton(onClick = { recording.finish(true) }) { Text("Transcribe") }
                        TextButton(onClick = recording::cancel) { Text("Cancel") }
                    }
                }
                if (recording.recording && !recording.locked) {
                    ChiefText("Slide up to lock · left to cancel", ChiefType.small, color.textSecondary)
                }
            }
        }
        input {
            // Hidden while a memo is staged. It stays visible during recording or finishing even
            // if canRecordVoiceMemo is false, so an active recording keeps its control.
            if (composer.voiceMemo == null && (composer.canRecordVoiceMemo || recording.recording || recording.finishing)) {
                Box(
                    Modifier.size(Tokens.Size.target)
                        .onGloballyPositioned { microphone = it }
                        .background(color.accentSoft, RoundedCornerShape(24.dp))
                        .semantics {
                            role = Role.Button
                            contentDescription = if (recording.recording) "Recording voice memo" else "Record voice memo"
                            // Always starts a locked recording, never held mode, and does nothing
                            // while recording or finishing. It reports the action as handled
                            // either way, and Boundary errors are dealt with as in the lifecycle
                            // observer.
                            onClick("Start locked recording") {
                                try {
                                    if (!recording.recording && !recording.finishing) startRecording(true)
                                } catch (e: Throwable) {
                                    if (!Boundary.contains(e)) throw e
                                    Boundary.workEnded()
                                }
                                true
                            }
                        }
                        .onKeyEvent { event ->
                            // Enter or space starts a locked recording, or stops the running one.
                            if (event.type == KeyEventType.KeyUp && (event.key == Key.Enter || event.key == Key.Spacebar)) {
                                // Only KeyUp of Enter or Space is handled. While finishing, the
                                // key does nothing but is still consumed; every other key is
                                // passed on.
                                if (recording.recording) recording.finish(false)
                                else if (!recording.finishing) startRecording(true)
                                true
                            } else {
                                false
                            }
                        }
                        .focusable()
                        .pointerInput(thread, recording) {
                            // Hold to record: sliding up locks the recording, sliding left cancels it, releasing sends it.
                            awaitEachGesture {
                                val down = awaitFirstDown()
                                // A press during recording or finishing is not consumed and starts
                                // nothing, so a locked recording is not disturbed by a tap.
                                if (recording.recording || recording.finishing) return@awaitEachGesture
                                down.consume()
                                startRecording(false)
                                var pressed = true
                                while (pressed) {
                                    // Only the first pointer is tracked. If its id is missing from
                                    // an event, the loop exits as though it had been released.
                                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                    pressed = change.pressed
                                    val travel = change.position - down.position
                                    // Lock is checked before cancel and only while unlocked, so
                                    // once locked, further sliding is ignored. With 128 px and 192
                                    // px thresholds, travel (-50, -130) locks. Travel (-200, -50)
                                    // cancels and ends the loop.
                                    if (recording.recording && !recording.locked) {
                                        if (-travel.y > lockDistance) {
                                            recording.lock()
                                        } else if (-travel.x > cancelDistance) {
                                            recording.cancel()
                                            pressed = false
                                        }
                                    }
                                    change.consume()
                                }
                                // On release, a recording that is still held and unlocked is
                                // finished with false. A locked recording keeps running after the
                                // finger lifts.
                                if (recording.recording && !recording.locked) recording.finish(false)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // No content description here, because the surrounding Box's semantics already
                    // supply one.
                    Icon(painterResource(android.R.drawable.ic_btn_speak_now), null, Modifier.size(22.dp), tint = color.accentText)
                }
            }
        }
    }
}

/** A compact saved or sent recording with a scrubbable waveform. */
@Composable
fun ChatVoiceMemoPlayback(memo: ChatVoiceMemo, playWhenMounted: Boolean = false) {
    val application = LocalContext.current.applicationContext
    // One player per memo and application context; it is released when the effect below is
    // disposed.
    val player = remember(memo, application) { VoiceMemoPlayer(application, memo) }
    // Both values reset when the memo changes. Until decoding finishes, envelope is null and
    // decodeDegraded is false, so the slider shows without the unavailable notice.
    var envelope by remember(memo) { mutableStateOf<ChatVoiceEnvelope?>(null) }
    var decodeDegraded by remember(memo) { mutableStateOf(false) }
    LaunchedEffect(player, playWhenMounted) {
        // Checks playing first because toggle would pause a player that is already playing. This
        // re-runs when playWhenMounted changes.
        if (playWhenMounted && !player.playing) player.toggle()
    }
    LaunchedEffect(memo) {
        // Decodes inside this effect's coroutine. A null envelope sets decodeDegraded, which makes
        // the fallback slider show "Waveform unavailable".
        envelope = ChatVoiceWaveformDecoder.envelope(memo)
        decodeDegraded = envelope == null
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(player, lifecycle) {
        // ON_STOP only pauses. Release happens in onDispose, after the observer is removed.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                try {
                    player.pause()
                } catch (e: Throwable) {
                    if (!Boundary.contains(e)) throw e
                    Boundary.workEnded()
                }
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            player.release()
        }
    }
    // Restarts whenever player.playing changes, and calls readPosition every 200 ms while playing.
    // Once playing turns false, the loop stops without another read.
    LaunchedEffect(player.playing) {
        while (player.playing) {
            player.readPosition()
            delay(200)
        }
    }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = player::toggle) {
                ChiefIconView(if (player.playing) ChiefIcon.PAUSE else ChiefIcon.PLAY, Chief.colors.accentText, size = 20.dp)
                Text(if (player.playing) "Pause voice memo" else "Play voice memo")
            }
            // For example, position 65,000 ms and duration 125,000 ms display as "1:05 / 2:05".
            ChiefText("${voiceTime(player.positionMs)} / ${voiceTime(memo.durationMs)}", ChiefType.small, Chief.colors.textSecondary)
        }
        envelope?.let { waveform ->
            ChatVoiceWaveformScrubber(
                envelope = waveform,
                positionMs = player.positionMs,
                durationMs = memo.durationMs,
                enabled = player.ready,
                seek = player::seek,
                words = ::voiceTime,
            )
        } ?: run {
            // The range runs from 0 to durationMs, and the float value is truncated to Int before
            // seeking. Seek throwables follow the same Boundary handling as elsewhere.
            Slider(
                value = player.positionMs.toFloat(),
                onValueChange = {
                    try {
                        player.seek(it.toInt())
                    } catch (e: Throwable) {
                        if (!Boundary.contains(e)) throw e
                        Boundary.workEnded()
                    }
                },
                enabled = player.ready,
                valueRange = 0f..memo.durationMs.toFloat(),
                modifier = Modifier.semantics { contentDescription = "Voice memo playback position" },
            )
            if (decodeDegraded) ChiefText("Waveform unavailable", ChiefType.small, Chief.colors.textSecondary)
        }
        // Any problem text from the player is shown below the controls, under either the scrubber
        // or the slider.
        player.problem?.let { ChiefText(it, ChiefType.small, Chief.colors.textSecondary) }
    }
}

/** Shows a voice transcript line; long transcripts collapse to four lines until expanded. */
@Composable
fun ChatVoiceTranscriptLine(transcript: ThreadVoiceTranscript) {
    val text = transcript.line
    // Only Words transcripts longer than 400 characters collapse. A 401-character line starts at
    // four lines with a toggle, while a 400-character line never collapses.
    val collapsible = transcript is ThreadVoiceTranscript.Words && transcript.line.length > 400
    // Saved across configuration changes, and reset to collapsed when the line text changes.
    var expanded by rememberSaveable(transcript.line) { mutableStateOf(false) }
    Column(horizontalAlignment = Alignment.Start) {
        SelectionContainer(Modifier.semantics {
            // Words lines are announced with a "Transcript: " prefix and drawn as body text. Other
            // kinds are announced and drawn as-is in small secondary text.
            contentDescription = if (transcript is ThreadVoiceTranscript.Words) "Transcript: $text" else text
        }) {
            if (transcript is ThreadVoiceTranscript.Words) {
                ChiefText(transcript.line, ChiefType.body, Chief.colors.text, maxLines = if (collapsible && !expanded) 4 else Int.MAX_VALUE)
            } else {
                ChiefText(text, ChiefType.small, Chief.colors.textSecondary)
            }
        }
        if (collapsible) {
            TextButton(onClick = { expanded = !expanded }) { Text(if (expanded) "Show less" else "Show full transcript") }
        }
    }
}

fun voiceTime(milliseconds: Int): String {
    // Negative positions fail this precondition instead of producing a malformed string.
    pre(milliseconds >= 0) { "a nonnegative media position" }
    // Integer division truncates, and minutes never roll over into hours. For example, 59,999 ms
    // gives "0:59", and 3,725,000 ms gives 3725 s, shown as "62:05".
    val seconds = milliseconds / 1000
    return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}

/** Pauses whichever voice memo is currently playing. */
fun pauseVoiceMemoPlayback() = VoiceMemoPlayer.pauseActive()
