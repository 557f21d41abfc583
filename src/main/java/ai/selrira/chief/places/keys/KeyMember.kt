package ai.selrira.chief.places.keys

import ai.selrira.chief.contract.pre

/** A workspace member, the unit of the who-can-use picker. */
class KeyMember(val id: String, val name: String, val email: String?, val admin: Boolean) {
    /**
     * An empty id or name fails construction. Email may be null.
     */
    init { pre(id.isNotEmpty() && name.isNotEmpty()) { "a member has an id and a name" } }
}
