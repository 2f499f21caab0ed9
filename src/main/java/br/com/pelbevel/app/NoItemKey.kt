package br.com.pelbevel.app

// Default item key for lazy lists: no explicit key for any item.
internal object NoItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item ever gets an explicit key.
     */
    override fun invoke(item: Any?): Any? = null
}
