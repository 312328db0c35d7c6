package app.codec

/** A task's priority; SchedulerConfig keeps one backoff setting (ConfigValue) per priority. */
enum class CodecKey { DEFAULT, VERY_LOW, HIGHEST }
