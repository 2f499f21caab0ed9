package br.com.pelbevel.app

// Default item content type for lazy lists: no explicit content type for any item.
internal object NoItemContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item ever gets an explicit content type.
     */
    override fun invoke(item: Any?): Any? = null
}
