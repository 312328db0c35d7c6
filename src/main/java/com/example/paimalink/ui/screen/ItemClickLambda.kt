package com.example.paimalink.ui.screen

// Click handler of a grid header: hands the item's id to the callback.
internal class ItemClickLambda(private val onClick: (Long) -> Unit, private val id: Long, private val kind: Int) : () -> Unit {
    override fun invoke() {
        onClick(id)
    }
}
