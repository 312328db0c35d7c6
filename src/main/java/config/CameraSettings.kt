package config

/** Camera settings: how long one camera library read may take. */
class CameraSettings(private val readBudgetMs: Long) {
    fun readBudgetMillis(): Long = readBudgetMs
}
