/*
 * Zero-argument lambda that always throws IllegalStateException when invoked, reporting that no
 * LocalLifecycleOwner was provided.
 */
package compose.lifecycle

import kotlin.jvm.internal.Lambda

class LocalLifecycleOwnerDefault(arity: Int) : Lambda<Any>(arity), () -> Any {
    override fun invoke(): Any {
        throw IllegalStateException("CompositionLocal LocalLifecycleOwner not present")
    }

    companion object {
        val instance: LocalLifecycleOwnerDefault = LocalLifecycleOwnerDefault(0)
    }
}
