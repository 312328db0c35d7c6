/*
 * Runs loadList on the IO dispatcher, then assigns its result to the produceState value once
 * withContext returns to the caller's context.
 */
package com.example.paimalink.ui.screen

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程加载后，把结果写入 produceState 的值。
 */
private suspend fun ProduceStateScope<Any?>.produceLoadState(kind: Int, source: Any?, items: List<Any?>) {
    val result = withContext(Dispatchers.IO) {
        loadList(kind, source, items)
    }
    value = result
}
