/*
 * Turns a list plus a mapper into a function from index to mapped element.
 */
package app.analytics

class IndexMapFunction(private val mapper: (Any?) -> Any?, private val list: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return mapper(list[index])
    }
}
