package ai.selrira.chief.places.account

/** The areas of the account page; a notice belongs to the area whose control made it. */
enum class AccountArea { YOU, PRIVACY, LEARNING, FINDS_YOU, DEVICES, DATA, DELETE }
