/*
 * Each overload suspends until the flow completes, handing items to an EventCollector built from
 * the receiver scope and a fixed number that differs per overload.
 */
package app.ui.transfer

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * 在 produceState 作用域中收集 Flow
 */
suspend fun ProduceStateScope<Any?>.ProduceStateCollector(flow: Flow<Any>) {
    flow.collect(com.example.paimalink.ui.screen.EventCollector(this, 3))
}

/**
 * 在协程作用域中收集 Flow
 */
suspend fun CoroutineScope.ProduceStateCollector(flow: Flow<Any>) {
    flow.collect(com.example.paimalink.ui.screen.EventCollector(this, 5))
}
