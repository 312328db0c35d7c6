// Stand-in for the subscription source (the store's billing / entitlement service), which can't be had here.
// It keeps the entitlement it is given and answers not-Pro until a test's own call sets it.
package app.camera3

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SubscriptionSource {
    private val pro = MutableStateFlow(false)

    /** Whether the bound account holds a Pro subscription. */
    val isPro: StateFlow<Boolean> = pro

    /** For tests only: what the store would report for this account. */
    fun setEntitlementForTest(isPro: Boolean) {
        pro.value = isPro
    }
}
