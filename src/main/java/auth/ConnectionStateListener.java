package auth;

/**
 * Marks a connection whose state ConnectionManager keeps.
 */
interface ConnectionStateListener {
}
