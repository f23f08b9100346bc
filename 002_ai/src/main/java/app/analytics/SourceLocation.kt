/*
 * Where transcription runs; any mode but Local is blocked until the user signs in.
 */
package app.analytics

enum class SourceLocation { Local, Cloud }
