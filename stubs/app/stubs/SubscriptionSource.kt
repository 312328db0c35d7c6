package stubs

// Stand-in for the subscription ("Pro") source, which can't be had here. It answers not-Pro;
// only a test's own call to setPro may change that.

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SubscriptionSource {
    private val pro = MutableStateFlow(false)
    val isPro: StateFlow<Boolean> = pro.asStateFlow()

    fun setPro(value: Boolean) { pro.value = value }
}
