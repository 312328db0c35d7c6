package app.compose

import androidx.compose.runtime.Composer

object GroupHelpers {
    /** Closes the current replace group, opens the next one under [key] and reads its first remembered slot. */
    @JvmStatic
    fun rememberedValueInGroup(composer: Composer, key: Int): Any? {
        composer.endReplaceGroup()
        composer.startReplaceGroup(key)
        return composer.rememberedValue()
    }
}
