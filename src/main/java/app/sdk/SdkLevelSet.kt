package app.sdk

/** The SDK levels SdkVersion registers as known when it loads. */
object SdkLevelSet {
    val instance: MutableSet<Int> = LinkedHashSet()
}
