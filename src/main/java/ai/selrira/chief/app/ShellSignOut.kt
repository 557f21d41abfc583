package ai.selrira.chief.app

/**
 * Sign her out from a shell's coroutine, through [ChiefAppModel.signOut].
 */
suspend fun signOutFromShell(model: ChiefAppModel) = model.signOut()
