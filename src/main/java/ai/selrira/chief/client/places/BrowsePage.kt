package ai.selrira.chief.client.places

/**
 * One page of browse entries, and its cursor.
 */
class BrowsePage(val entries: List<BrowseEntry>, val cursor: String?)
