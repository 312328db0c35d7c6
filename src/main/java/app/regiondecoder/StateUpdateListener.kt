/*
 * A callback that copies fields from a RetryTask into its DeviceInfo owner and then notifies the
 * owner through onChange. An update from a task that is not equal to the owner's current manager
 * is ignored, so a stale task cannot overwrite the owner's state.
 */
package app.regiondecoder

internal class StateUpdateListener(private val owner: DeviceInfo, private val kind: Int) : Function1<RetryTask, Unit>{

    override fun invoke(manager: RetryTask) {
        val update = manager
        when (kind) {
            0 -> {
                if (owner.manager != update) {
                    return
                }
            }
            1 -> {
                if (owner.manager != update) {
                    return
                }
            }
            else -> {
                if (owner.manager != update) {
                    return
                }
            }
        }
        // Kind 0 copies both item lists, kind 1 copies the state value, and any other kind copies
        // the extra value.
        when (kind) {
            0 -> {
                owner.primaryItems = update.primaryItems
                owner.secondaryItems = update.secondaryItems
            }
            1 -> {
                owner.stateValue = update.stateValue
            }
            else -> {
                owner.extraValue = update.extraValue
            }
        }
        owner.onChange(owner)
    }
}
