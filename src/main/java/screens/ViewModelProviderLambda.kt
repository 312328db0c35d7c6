/*
 * Returns the activity's ViewModelStore for index 0 and its default creation extras for any other
 * index.
 */
package screens

import com.example.paimalink.PrivaRioActivity

private class ViewModelProviderLambda(
    private val activity: PrivaRioActivity,
    private val index: Int
) : () -> Any {
    override fun invoke(): Any =
        when (index) {
            0 -> activity.viewModelStore
            else -> activity.defaultViewModelCreationExtras
        }
}
