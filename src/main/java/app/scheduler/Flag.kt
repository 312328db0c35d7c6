package app.scheduler

/** A condition a scheduled task waits for (ConfigValue.flags). */
enum class Flag { NETWORK_UNMETERED, DEVICE_IDLE }
