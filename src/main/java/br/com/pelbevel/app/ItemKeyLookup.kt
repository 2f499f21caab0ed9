package br.com.pelbevel.app

// Resolves the key of the item at a given index.
internal class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
