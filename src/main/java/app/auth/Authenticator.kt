package app.auth

/**
 * Marks a presenter that AuthManager refreshes the token for.
 */
interface Authenticator
