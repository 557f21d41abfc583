package ai.selrira.chief.app

/** Account actions offered by the settings screen. */
class SettingsLinks(
  val openYourChief: (String?) -> Unit,
  val signInComputer: () -> Unit,
  val signOut: () -> Unit,
)
