/*
 * Runs the chat composer's user actions as standalone functions that the composer UI passes in as
 * callbacks. Menus work through shared MutableState holders. dismissMenuFromOutside records which
 * menu it closed and at what uptime. toggleMenu passes the open menu, the recorded menu and the
 * time since that dismissal to ComposerMenuPolicy.shouldOpen. choose turns a picked suggestion id
 * into one composer call. The attach action stores composer.draftGeneration before it launches the
 * document picker, and the picker result callback reads and clears a pending Long? before passing
 * it on with the uris.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ChatContextChip
import ai.selrira.chief.client.places.ChatParticipant
import ai.selrira.chief.client.places.ChatParticipantAgent
import ai.selrira.chief.client.places.ChatRecipient
import ai.selrira.chief.client.places.DraftDestination
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The composer's menu toggling, recipient and mention choosing, and the
// click and semantics callbacks for its chips, lists and keyboard controls.

fun ChatComposer_lambda_32_lambda_31(
    scope: CoroutineScope,
    state: MutableState<Long?>,
    thread: ChatThread,
    composer: ChatThread.Composer,
    context: Context,
    uris: List<Uri>
) {
    // The pending value is read first and then cleared through ChatComposer_lambda_27, the same
    // setter the attach action uses to store composer.draftGeneration, so a later result cannot
    // pick up a stale value. If nothing was pending, the returned uris are dropped and no
    // coroutine starts.
    val l = ChatComposer_lambda_26(state)
    ChatComposer_lambda_27(state, null)
    if (l == null) {
        return
    }
    scope.launch { ChatComposer_picker_1_1_1(thread, composer, uris, l, context) }
}

/**
 * Setting the open menu to null closes whichever menu is showing, without recording a dismissal,
 * so the next toggle is not held back by the outside-dismiss timing.
 */
fun ChatComposer_closeMenu(state: MutableState<ComposerMenu?>) =
    ChatComposer_lambda_35(state, null)

/**
 * The parameter order differs from toggleMenu: here the open-menu state comes first and the Long
 * uptime state comes last. Callers must match each holder by position.
 */
fun ChatComposer_dismissMenuFromOutside(
    state: MutableState<ComposerMenu?>,
    state2: MutableState<ComposerMenu?>,
    state3: MutableState<Long>,
    menu: ComposerMenu
) {
    // A stale outside-dismiss for a menu that is no longer open must not overwrite the record or
    // close a different menu.
    if (ChatComposer_lambda_34(state) != menu) {
        return
    }
    ChatComposer_lambda_38(state2, menu)
    // Uptime is used because it never goes backwards when the wall clock changes, which keeps the
    // elapsed value in toggleMenu meaningful.
    val uptimeMillis = SystemClock.uptimeMillis()
    ChatComposer_lambda_41(state3, uptimeMillis)
    ChatComposer_lambda_35(state, null)
}


fun ChatComposer_toggleMenu(
    state: MutableState<Long>,
    state2: MutableState<ComposerMenu?>,
    state3: MutableState<ComposerMenu?>,
    menu: ComposerMenu,
    function: () -> Unit = {}
) {
    val uptimeMillis0 = SystemClock.uptimeMillis()
    val dismissedAt = ChatComposer_lambda_40(state)
    // Milliseconds since a menu was last dismissed from outside.
    val minAvoidElapsedIntervalMillis = (uptimeMillis0 - dismissedAt).coerceAtLeast(0L)
    val composerMenuState1 = ChatComposer_lambda_34(state2)
    val composerMenuState2 = ChatComposer_lambda_37(state3)
    if (ComposerMenuPolicy.shouldOpen(
            menu,
            composerMenuState1,
            composerMenuState2,
            minAvoidElapsedIntervalMillis
        )
    ) {
        // The extra action runs only when the menu actually opens, so the MENTION toggle loads its
        // data only on open.
        ChatComposer_lambda_35(state2, menu)
        function()
    } else if (ChatComposer_lambda_34(state2) == menu) {
        ChatComposer_lambda_35(state2, null)
    }
}

fun ChatComposer_lambda_44_lambda_43(state: MutableState<ComposerMenu?>) =
    ChatComposer_closeMenu(state)

fun ChatComposer_lambda_55_lambda_54(state: MutableState<Boolean>) =
    ChatComposer_lambda_53(state, false)

/**
 * Scans recipients in order and returns the label of the first one whose value equals the given
 * value. With duplicate values the earliest wins, and with no match it returns null.
 */
fun ChatComposer_lambda_58_lambda_57(model: ChatModel, value: String): String? {
    var found: Any? = null
    val iterator = model.recipients.iterator()
    while (true) {
        if (!iterator.hasNext()) {
            found = null
            break
        }
        val candidate = iterator.next()
        if ((candidate as ChatRecipient).value == value) {
            found = candidate
            break
        }
    }
    return (found as? ChatRecipient)?.label
}

fun ChatComposer_lambda_60_lambda_59(thread: ChatThread) {
    thread.reviewingRecoveries = false
}

fun ChatComposer_lambda_69_lambda_68(state: MutableState<Boolean>) =
    ChatComposer_lambda_18(state, false)

/**
 * Shared threads and other threads read the suggestion id differently. Ids that match no rule in a
 * shared thread, or that name an absent participant or agent, change nothing.
 */
fun choose(
    model: ChatModel,
    thread: ChatThread,
    composer: ChatThread.Composer,
    suggestion: ComposerSuggestion,
    s: String?
) {
    if (thread.shared) {
        // The exact id "agents" only previews agents with the current text s and does not mention
        // anyone.
        if (suggestion.id == "agents") {
            composer.previewAgents(s)
            return
        }

        if (!(suggestion.id == "chief" || suggestion.id.startsWith("chief:"))) {
            // "person:<userId>" is compared against each participant's userId, and the first match
            // is mentioned.
            if (suggestion.id.startsWith("person:")) {
                var found: Any? = null
                val iterator = thread.participants.iterator()
                while (true) {
                    if (!iterator.hasNext()) {
                        found = null
                        break
                    }
                    val next = iterator.next()
                    if (suggestion.id == "person:" + (next as ChatParticipant).userId) {
                        found = next
                        break
                    }
                }

                (found as? ChatParticipant)?.let { participant ->
                    composer.mention(ChatPeopleWords.choice(participant), s)
                }
                return
            }

            // Any other id is treated as "agent:<agentId>". Every participant's agents are
            // flattened into owner-and-agent pairs so the mention can carry both. The first match
            // in participant order wins.
            var pair: Pair<ChatParticipant, ChatParticipantAgent>? = null
            val participants = thread.participants
            val list = ArrayList<Pair<ChatParticipant, ChatParticipantAgent>>()
            for (participant in participants) {
                list.addAll(
                    participant.agents.map { agent ->
                        participant to agent
                    }
                )
            }
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next()
                if (suggestion.id == "agent:" + next.second.agentId) {
                    pair = next
                    break
                }
            }
            val pair2 = pair
            if (pair2 != null) {
                val first = pair2.first
                val second = pair2.second
                composer.mention(ChatPeopleWords.choice(second, first), s)
            }
            return
        }

        // "chief" leaves an empty string, which becomes null, while "chief:abc" gives "abc".
        // "chief:" alone also gives null.
        val removePrefix = suggestion.id.removePrefix("chief").removePrefix(":")
        composer.setChief(
            true,
            removePrefix.takeIf { it.isNotEmpty() }, s
        )

        return
    }

    var recipient: ChatRecipient? = null
    // For non-shared threads, "to:team" is looked up as "team". An id without the prefix is
    // matched whole. An id of just "to:" skips the lookup, so chooseRecipient gets null, as it
    // also does when nothing matches.
    val removePrefix2 = suggestion.id.removePrefix("to:")
    if (removePrefix2.isNotEmpty()) {
        val iterator2 = model.recipients.iterator()
        while (true) {
            if (!iterator2.hasNext()) {
                break
            }
            val next3 = iterator2.next()
            if (next3.value == removePrefix2) {
                recipient = next3
                break
            }
        }
    }
    composer.chooseRecipient(recipient, s)
}


fun ChatComposer_lambda_80_lambda_79(state: MutableState<Boolean>) =
    ChatComposer_lambda_77(state, false)

/**
 * A destination that needs the reply cleared only sets the flag through ChatComposer_lambda_77 and
 * keeps the pending destination. Otherwise the switch is launched and the pending destination is
 * cleared right away, before the coroutine finishes.
 */
fun ChatComposer_lambda_144_lambda_86_lambda_85_lambda_82_lambda_81(draftDestination: DraftDestination, coroutineScope: CoroutineScope, mutableState: MutableState<Boolean>, composer: ChatThread.Composer, mutableState2: MutableState<DraftDestination?>) {
    if (draftDestination.clearReplyRequired) {
        ChatComposer_lambda_77(mutableState, true)
    } else {
        coroutineScope.launch {
            ChatComposer_21_1_1_1_1_1(composer, draftDestination)
        }
        ChatComposer_lambda_74(mutableState2, null)
    }
}


fun ChatComposer_lambda_144_lambda_86_lambda_85_lambda_84_lambda_83(mutableState: MutableState<DraftDestination?>) =
    ChatComposer_lambda_74(mutableState, null)

fun ChatComposer_lambda_144_lambda_88_lambda_87(state: MutableState<Boolean>) =
    ChatComposer_lambda_53(state, true)

fun ChatComposer_lambda_144_lambda_93_lambda_92_lambda_91(composer: ChatThread.Composer) =
    composer.setFileNotice(null)

fun ChatComposer_lambda_144_lambda_143_lambda_97_lambda_95_lambda_94(composer: ChatThread.Composer, chatPhoto: ChatPhoto) =
    composer.removePhoto(chatPhoto.id)

fun ChatComposer_lambda_144_lambda_143_lambda_99_lambda_98(model: ChatModel, thread: ChatThread, composer: ChatThread.Composer, s: String?, state: MutableState<String?>, chosen: ComposerSuggestion) {
    // The String state is cleared before choose runs, so it is already empty even if choose
    // matches nothing.
    ChatComposer_lambda_30(state, null)
    choose(model, thread, composer, chosen, s)
}

fun ChatComposer_lambda_144_lambda_143_lambda_140_lambda_104_lambda_103(model: ChatModel, state: MutableState<Long>, state2: MutableState<ComposerMenu?>, state3: MutableState<ComposerMenu?>) =
    ChatComposer_toggleMenu(state, state2, state3, ComposerMenu.MENTION) {
        ChatComposer_lambda_144_lambda_143_lambda_140_lambda_104_lambda_103_lambda_102(model)
    }

fun ChatComposer_lambda_144_lambda_143_lambda_140_lambda_104_lambda_103_lambda_102(model: ChatModel) =
    model.spaces.readLevelsForMentions()

fun ChatComposer_lambda_144_lambda_143_lambda_140_lambda_106_lambda_105(state: MutableState<ComposerMenu?>, state2: MutableState<ComposerMenu?>, state3: MutableState<Long>) =
    ChatComposer_dismissMenuFromOutside(state, state2, state3, ComposerMenu.MENTION)

fun ChatComposer_lambda_144_lambda_143_lambda_140_lambda_108_lambda_107(state: MutableState<ComposerMenu?>) =
    ChatComposer_closeMenu(state)

fun ChatComposer_lambda_144_lambda_143_lambda_140_lambda_119_lambda_114_lambda_113(state: MutableState<Long>, state2: MutableState<ComposerMenu?>, state3: MutableState<ComposerMenu?>) =
    ChatComposer_toggleMenu(state, state2, state3, ComposerMenu.TO)

fun ChatComposer_lambda_144_lambda_143_lambda_140_lambda_119_lambda_116_lambda_115(state: MutableState<ComposerMenu?>, state2: MutableState<ComposerMenu?>, state3: MutableState<Long>) =
    ChatComposer_dismissMenuFromOutside(state, state2, state3, ComposerMenu.TO)

fun ChatComposer_lambda_144_lambda_143_lambda_140_lambda_119_lambda_118_lambda_117(state: MutableState<ComposerMenu?>) =
    ChatComposer_closeMenu(state)

fun ChatComposer_lambda_144_lambda_143_lambda_140_lambda_122_lambda_121_lambda_120(composer: ChatThread.Composer, managedActivityResultLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>, state: MutableState<ComposerMenu?>, state3: MutableState<Long?>) {
    ChatComposer_closeMenu(state)
    val value = composer.draftGeneration
    ChatComposer_lambda_27(state3, value)
    managedActivityResultLauncher.launch(arrayOf("*/*"))
}

fun ChatComposer_lambda_144_lambda_143_lambda_140_lambda_124_lambda_123(state: MutableState<Long>, state2: MutableState<ComposerMenu?>, state3: MutableState<ComposerMenu?>) =
    ChatComposer_toggleMenu(state, state2, state3, ComposerMenu.LISTS)


fun ChatComposer_lambda_144_lambda_143_lambda_140_lambda_126_lambda_125(state: MutableState<ComposerMenu?>, state2: MutableState<ComposerMenu?>, state3: MutableState<Long>) =
    ChatComposer_dismissMenuFromOutside(state, state2, state3, ComposerMenu.LISTS)


fun ChatComposer_lambda_144_lambda_143_lambda_140_lambda_128_lambda_127(state: MutableState<ComposerMenu?>) =
    ChatComposer_closeMenu(state)

fun ChatComposer_lambda_144_lambda_143_lambda_140_lambda_130_lambda_129(composer: ChatThread.Composer, focusRequester: FocusRequester, state: MutableState<TextFieldValue>, z: Boolean) {
    // The formatted value is written to the state first and then read back, so composer.writeField
    // receives the text after formatting, not before.
    ChatComposer_lambda_21(state, ChatComposerLists.format(ChatComposer_lambda_20(state), z))
    composer.writeField(ChatComposer_lambda_20(state))
    focusRequester.requestFocus()
}

fun ChatComposer_lambda_144_lambda_143_lambda_140_lambda_132_lambda_131(state: MutableState<ComposerMenu?>, state2: MutableState<Boolean>) {
    ChatComposer_closeMenu(state)
    ChatComposer_lambda_18(state2, true)
}

fun ChatComposer_lambda_144_lambda_143_lambda_140_lambda_134_lambda_133(s: String, semanticsPropertyReceiver: SemanticsPropertyReceiver) {
    semanticsPropertyReceiver.contentDescription = s
}

/**
 * Closes the menu, forces focus off the field, hides the keyboard when a controller exists (it may
 * be null), then sets the flag through ChatComposer_lambda_11.
 */
fun ChatComposer_lambda_144_lambda_143_lambda_140_lambda_137_lambda_136(focusManager: FocusManager, softwareKeyboardController: SoftwareKeyboardController?, state15: MutableState<ComposerMenu?>, state16: MutableState<Boolean>) {
    ChatComposer_closeMenu(state15)
    focusManager.clearFocus(true)
    softwareKeyboardController?.hide()
    ChatComposer_lambda_11(state16, true)
}

fun ChatComposer_lambda_144_lambda_143_lambda_140_lambda_139_lambda_138(semanticsPropertyReceiver: SemanticsPropertyReceiver) {
    semanticsPropertyReceiver.contentDescription = "Hide keyboard"
}

/**
 * Does the same steps as the keyboard-hide button above and must stay in step with it.
 */
fun ChatComposer_lambda_144_lambda_143_lambda_142_lambda_141(focusManager: FocusManager, softwareKeyboardController: SoftwareKeyboardController?, state15: MutableState<ComposerMenu?>, state16: MutableState<Boolean>) {
    ChatComposer_closeMenu(state15)
    focusManager.clearFocus(true)
    softwareKeyboardController?.hide()
    ChatComposer_lambda_11(state16, true)
}

/**
 * Flips the Boolean each time it is called, while the two functions below only ever set it to
 * false.
 */
fun ComposerListsMenu_lambda_150_lambda_149(state: MutableState<Boolean>) =
    ComposerListsMenu_lambda_148(state, !ComposerListsMenu_lambda_147(state))

fun ComposerListsMenu_lambda_152_lambda_151(state: MutableState<Boolean>) =
    ComposerListsMenu_lambda_148(state, false)

fun ComposerListsMenu_lambda_154_lambda_153(state: MutableState<Boolean>) =
    ComposerListsMenu_lambda_148(state, false)

fun ComposerTool_lambda_158_lambda_157(s: String, semanticsPropertyReceiver: SemanticsPropertyReceiver) {
    semanticsPropertyReceiver.contentDescription = s
}

fun Carried_TDGSqEk_lambda_163_lambda_162(): String =
    "an inset from the composer's start"

fun Carried_TDGSqEk_lambda_169_lambda_168_lambda_166_lambda_165(composer: ChatThread.Composer) =
    composer.clearReply()

fun Carried_TDGSqEk_lambda_176_lambda_175_lambda_173_lambda_172(composer: ChatThread.Composer) =
    composer.clearContinuation()

fun Carried_TDGSqEk_lambda_182_lambda_178_lambda_177(composer: ChatThread.Composer, chatContextChip: ChatContextChip) =
    composer.detach(chatContextChip)

fun Carried_TDGSqEk_lambda_182_lambda_180_lambda_179(composer: ChatThread.Composer) =
    composer.removeAllContext()

fun Carried_TDGSqEk_lambda_187_lambda_184_lambda_183(composer: ChatThread.Composer) =
    composer.setChief(false)

fun Carried_TDGSqEk_lambda_187_lambda_186_lambda_185(composer: ChatThread.Composer, chatMentionChoice: ChatMentionChoice) =
    composer.unmention(chatMentionChoice)

fun Carried_TDGSqEk_lambda_200_lambda_192_lambda_191_lambda_190(composer: ChatThread.Composer) =
    composer.removeAgents()

fun Carried_TDGSqEk_lambda_200_lambda_197_lambda_196(state1: MutableState<Boolean>) =
    Carried_TDGSqEk_lambda_200_lambda_195(state1, true)

fun Carried_TDGSqEk_lambda_200_lambda_199_lambda_198(state1: MutableState<Boolean>) =
    Carried_TDGSqEk_lambda_200_lambda_195(state1, false)

fun ComposerChip_lambda_205_lambda_203_lambda_202(s: String, semanticsPropertyReceiver: SemanticsPropertyReceiver) {
    semanticsPropertyReceiver.contentDescription = s
}

fun agentHere_lambda_208(): String =
    "an agent's handle"

fun To_lambda_210_lambda_209(): String =
    "who a message goes to is chosen in the person's own conversations"

fun To_lambda_237_lambda_231_lambda_226_lambda_225(s: String, semanticsPropertyReceiver: SemanticsPropertyReceiver) {
    // For example, s = "Everyone" gives "To Everyone. Choose who your message goes to."
    semanticsPropertyReceiver.contentDescription = "To $s. Choose who your message goes to."
}

fun To_lambda_237_lambda_231_lambda_229_lambda_228(s: String, semanticsPropertyReceiver: SemanticsPropertyReceiver) {
    semanticsPropertyReceiver.contentDescription = "To $s. Choose who your message goes to."
}

/**
 * Passing null clears the chosen recipient, the same call choose makes when no recipient matches.
 */
fun To_lambda_237_lambda_236_lambda_234_lambda_233(composer: ChatThread.Composer) =
    composer.chooseRecipient(null)
