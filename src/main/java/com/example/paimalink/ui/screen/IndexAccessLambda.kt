package com.example.paimalink.ui.screen

// Content type for lazy list items: reads the item at the index and reports no content type.
internal class IndexAccessLambda(private val list: List<*>, private val kind: Int) : (Int) -> Any? {
    /**
     * List.get throws IndexOutOfBoundsException for an index outside the list. Every index gets a
     * null content type.
     */
    override fun invoke(index: Int): Any? {
        list[index]
        return null
    }
}
