/*
 * Stores a selected level into a shared MutableIntState. Mode 0 also logs the new level under the
 * TransferActivity tag, while every other mode only stores it.
 */
package screens

import androidx.compose.runtime.MutableIntState
import com.example.paimalink.util.FileLogger

private class LevelChangeCallback(
    private val levelState: MutableIntState,
    private val mode: Int
) : (Int) -> Unit {
    override fun invoke(selectedLevel: Int) {
        when (mode) {
            0 -> {
                levelState.intValue = selectedLevel
                FileLogger.i("TransferActivity", "传输压缩档位已更改: $selectedLevel")
            }
            else -> levelState.intValue = selectedLevel
        }
    }
}
