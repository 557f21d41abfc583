package ai.selrira.chief.theme

import ai.selrira.chief.client.Picture

/** A person shown as a face: name, picture, whether it is you, and an optional address. */
class FacePerson(val name: String, val picture: Picture?, val isYou: Boolean = false,
                 val address: String? = null)
