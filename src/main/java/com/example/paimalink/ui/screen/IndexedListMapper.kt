package com.example.paimalink.ui.screen

// Key for lazy list and grid items: the key function applied to the item at the index.
internal class IndexedListMapper(
    private val kind: Int,
    private val list: List<*>,
    private val keyOf: (Any?) -> Any?
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyOf(list[index]) as Any
}
