/*
 * A function that ignores its argument and always returns null, typed as Void.
 */
package app.analytics

object NullResultFunction : (Any?) -> Void? {
    override fun invoke(value: Any?): Void? {
        return null
    }
}
