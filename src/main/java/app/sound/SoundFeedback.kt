package app.sound

import android.media.AudioManager
import android.media.ToneGenerator
import com.example.paimalink.util.FileLogger

enum class SoundEvent(val tone: Int, val durationMs: Int) {
    UPLOAD_OK(ToneGenerator.TONE_PROP_ACK, 150),
    UPLOAD_FAILED(ToneGenerator.TONE_PROP_NACK, 300),
}

/**
 * Short notification tones for upload results.
 */
object SoundFeedback {
    private var generator: ToneGenerator? = null

    @Synchronized
    fun play(event: SoundEvent) {
        try {
            val tones = generator ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80).also { generator = it }
            tones.startTone(event.tone, event.durationMs)
        } catch (e: RuntimeException) {
            FileLogger.w("SoundFeedback", "播放提示音失败: ${e.message}")
        }
    }
}
