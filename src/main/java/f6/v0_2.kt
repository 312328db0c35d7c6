/*
 * Base for coroutine dispatchers that can also be closed through Closeable.
 */
package f6

import java.io.Closeable
import java.util.concurrent.Executor

abstract class v0_2 : kotlinx.coroutines.CoroutineDispatcher(), Closeable {
    abstract fun D(): Executor
}
