package app.camera3

/**
 * Where the Sony buffer re-check resumes: the offset it reached and the paired timestamp that
 * offset belongs to. Read and written under [lock].
 */
object CacheResumeState {
    @JvmField
    val lock = Any()

    var lastCheckTime: Long = 0L

    var resumeOffset: Long = 0L
}
