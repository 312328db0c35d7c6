/*
 * Forwards every cache operation to the inner cache, except that writes are dropped while
 * ImageLoaderProvider.isMemoryCacheDisabled is set.
 */
package app.imageloader

import coil.memory.MemoryCache

/**
 * 内存缓存包装，委托给内部缓存实现；
 * 内存缓存被禁用时不保留写入的条目。
 */
class MemoryCacheWrapper(val delegate: MemoryCache) : MemoryCache {

    override val maxSize: Int get() = delegate.maxSize
    override val size: Int get() = delegate.size
    override val keys: Set<MemoryCache.Key> get() = delegate.keys

    override fun get(key: MemoryCache.Key): MemoryCache.Value? = delegate.get(key)

    override fun trimMemory(level: Int) {
        delegate.trimMemory(level)
    }

    override fun set(key: MemoryCache.Key, value: MemoryCache.Value) {
        if (!ImageLoaderProvider.isMemoryCacheDisabled) {
            delegate.set(key, value)
            // The flag is checked again after the write, so an entry stored just as caching was
            // disabled is removed straight away.
            if (ImageLoaderProvider.isMemoryCacheDisabled) {
                delegate.remove(key)
            }
        }
    }

    override fun remove(key: MemoryCache.Key): Boolean = delegate.remove(key)

    override fun clear() {
        delegate.clear()
    }
}
