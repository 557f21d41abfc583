package ai.selrira.chief.client.places

/** How a row is removed, if at all. */
enum class RowRemove() {
    NONE,
    REVOKE,
    CLEAR,
    SIGN_OUT;
}
