package user.login

/**
 * State of the "get verification code" button while a code is being sent.
 */
sealed class CodeState {
    /** The countdown is running; text is the remaining time, e.g. "59秒". */
    data class Counting(val text: String) : CodeState()

    /** The countdown has ended and a new code may be requested. */
    object Ready : CodeState()
}
