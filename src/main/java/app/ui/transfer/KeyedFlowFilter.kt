/*
 * Adapts flow collectors: one forwards a single map entry, and the other forwards only strings
 * equal to its key.
 */
package app.ui.transfer

import kotlinx.coroutines.flow.FlowCollector

class KeyedFlowFilter(
    private val upstream: FlowCollector<String?>,
    private val key: String,
) : FlowCollector<Map<String, String?>> {
    /**
     * A missing key and a key mapped to null both emit null.
     */
    override suspend fun emit(value: Map<String, String?>) = upstream.emit(value[key])
}

// Passes on only the values equal to the key.
class MatchingKeyFlowFilter(
    private val upstream: FlowCollector<String>,
    private val key: String,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value == key) {
            upstream.emit(value)
        }
    }
}
