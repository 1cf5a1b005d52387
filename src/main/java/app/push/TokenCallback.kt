package app.push

/**
 * Gets the push registration ID; it may be null or empty when none was issued.
 */
fun interface TokenCallback {
    fun onToken(token: String?)
}
