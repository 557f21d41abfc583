package ai.selrira.chief.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.MailCode
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.places.caps.CapSpace
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.session.AccountScreens
import ai.selrira.chief.session.Auth
import ai.selrira.chief.session.AuthState
import ai.selrira.chief.session.PhoneSignInActivity
import ai.selrira.chief.session.SessionClient
import ai.selrira.chief.session.SettingsStore
import ai.selrira.chief.shell.CardLink
import ai.selrira.chief.shell.ComposerLink
import ai.selrira.chief.shell.ConversationLink
import ai.selrira.chief.shell.OrgChoice
import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceCounts
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class ChiefAppModel(
  application: Application,
  private val settings: SettingsStore,
  private val auth: Auth,
  private val firstRunGate: FirstRunGate,
  private val chat: ChatModel,
  private val counts: PlaceCounts,
  private val orgs: OrgChoice,
) : AndroidViewModel(application), AccountScreens {

  private val scope = (viewModelScope + Boundary.work)

  private var booting: Job? = null

  /** The session the account was last entered with. */
  private var entered: SessionClient? = null

  private var opening: Job? = null

  /** A card link waiting to be opened. */
  private var pendingCardLink: CardLink? = null

  /** A composer link waiting to be opened. */
  private var pendingComposer: ComposerLink? = null

  /** A conversation link waiting to be opened. */
  private var pendingConversation: ConversationLink? = null

  /** Opens the caps place to make a cap for the given space. */
  fun makeCapFor(spaceId: String, spaceName: String) {
    pre(spaceId.isNotEmpty() && spaceId.length <= 200) { "a bounded space id" }
    // A blank name is shown as "the space".
    val name = if (spaceName.isBlank()) "the space" else spaceName
    val makeCapSpace = CapSpace(
      spaceId = spaceId,
      name = name,
      orgId = chat.directory?.spaces?.firstOrNull { it.id == spaceId }?.org?.id,
    )
    capsMakingFor = makeCapSpace
    place = Place.CAPS
    post((place == Place.CAPS) && (capsMakingFor == makeCapSpace)) {
      "the caps place opened for the space that was asked for"
    }
  }

  /** Starts auth once; later calls wait for the same boot to finish. */
  suspend fun boot() {
    // join() returns Unit, so a boot already started is only awaited, and a new one is launched
    // only while booting is still null.
    booting?.join() ?: scope.launch {
      auth.start()

      // Enters only when this session object has not already been entered, so entering is not
      // repeated for the same session.
      if (authState == AuthState.SIGNED_IN && entered !== session) entered(false)

      resumeQueuedHandoff()
      resumePendingJoin()

      auth.check()

      val shown = person
      val noName = (authState == AuthState.SIGNED_IN) && (shown?.email == null)

      if (noName) configureAccount()
    }.also {
      // Set before joining, so a call made while this boot runs waits on it instead of starting
      // another.
      booting = it
      it.join()
    }
  }

  /**
   * Enters the signed-in account. [freshSignIn] records the sign-in with the first-run gate, which
   * may show the first run; otherwise a pending first run is resumed.
   */
  override fun entered(freshSignIn: Boolean) {
    pre(authState == AuthState.SIGNED_IN) { "an account is signed in" }

    // Recorded before the id check, so a session with no account id still counts as entered.
    entered = session

    signInError = null

    val id = accountId

    // Without an account id, the first run, org binding and opening conversations are all skipped.
    if (id == null) return

    if (freshSignIn && firstRunGate.recordSignIn(id, settings.server.origin)) {
      showFirstRun(id)
    } else {
      resumeFirstRunIfPending()
    }

    bindOrg()

    configureAccount()

    scope.launch { openConversations() }

    resumePendingJoin()
  }

  /** Drops the entry and everything pending for it. */
  override fun leave() {
    entered = null
    opening?.cancel()
    pendingConversation = null
    pendingCardLink = null
    pendingComposer = null
    googlePending = false
    firstRun = null
    chat.reset()
    resetAccount()
  }

  /** Mails a sign-in code to [address]. */
  suspend fun mailSignInCode(address: String): MailCodeAsk {
    pre(MailCode.addressable(address)) { "an address to mail" }

    // No code is mailed while signed in or while a phone sign-in is being redeemed.
    if (authState != AuthState.SIGNED_OUT || phoneSignIn is PhoneSignInActivity.Redeeming) {
      return MailCodeAsk.NotAsked
    }

    // The auth generation is captured before the network call; if another sign-in starts
    // meanwhile, the generation changes and this call's failure is not shown.
    val wanted = auth.generation

    signInError = null

    try {
      session.signIn.mailCode(address, session.device(deviceName()))
    } catch (e: ChiefError) {
      val offer = MailCode.askFailure(e, host = server.host)

      // Only report the failure if no other sign-in has started since.
      if (wanted == auth.generation) signInError = offer.message

      return MailCodeAsk.Refused(offer)
    }

    return MailCodeAsk.Sent
  }

  suspend fun signInWithCode(address: String, code: String) {
    pre(MailCode.addressable(address) && (MailCode.canonical(code) != null)) {
      "an address and the code its mail carried"
    }

    if (authState != AuthState.SIGNED_OUT || phoneSignIn is PhoneSignInActivity.Redeeming) return

    val wanted = auth.generation

    signInError = null

    val grant =
      try {
        session.signIn.redeemMailCode(address, code, session.device(deviceName()))
      } catch (e: ChiefError) {
        if (wanted == auth.generation) signInError = MailCode.redeemFailure(e).message

        return
      }

    try {
      // Installs with the generation captured before redeeming, not the current one.
      auth.install(server, grant, wanted)
    } catch (e: ChiefError) {
      if (wanted == auth.generation) signInError = MailCode.redeemFailure(e).message
    }
  }

}
