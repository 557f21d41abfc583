package ai.selrira.chief.app

/** A way of signing in on the sign-in screen. */
enum class Way {
    /** Ask for a code by mail. */
    MAIL_CODE,

    /** Sign in with the mailed code. */
    CODE,

    /** Sign in with an email and a password. */
    PASSWORD,
}
