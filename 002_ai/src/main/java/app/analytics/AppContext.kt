package app.analytics

/**
 * The host context handed to platform-backed stores. A desktop process has one, and it carries
 * nothing the stores read yet.
 */
class AppContext
