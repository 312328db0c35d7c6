package app.imageloader

import coil.memory.`MemoryCache$Key`

/**
 * 内存缓存包装，委托给内部缓存实现；
 * 内存缓存被禁用时不保留写入的条目。
 */
class MemoryCacheWrapper(val delegate: s1.d_2) : s1.c_2 {

    override val maxSize: Int get() = delegate.a.maxSize
    override val size: Int get() = delegate.a.size

    override fun a(key: `MemoryCache$Key`): s1.b_2? = delegate.a(key)

    override fun b(level: Int) {
        delegate.b(level)
    }

    /**
     * While caching is disabled, writes are dropped.
     */
    override fun c(key: `MemoryCache$Key`, value: s1.b_2?) {
        if (!ImageLoaderProvider.memoryCacheDisabled) {
            delegate.c(key, value)
            // The flag is re-read because it may flip during the write; the new entry is then
            // removed from both delegate stores.
            if (ImageLoaderProvider.memoryCacheDisabled) {
                delegate.a.c(key)
                delegate.b.c(key)
            }
        }
    }

    override fun clear() {
        delegate.clear()
    }
}
