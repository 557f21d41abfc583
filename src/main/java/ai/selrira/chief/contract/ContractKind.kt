package ai.selrira.chief.contract

/** The kind of promise a contract rule checks; [word] names it in a breach's message. */
enum class ContractKind(val word: String) {
    PRECONDITION("precondition"),
    POSTCONDITION("postcondition"),
    INVARIANT("invariant"),
}
