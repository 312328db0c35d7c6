package app.camera

/** Outcome of loading one photo's bytes: SuccessResult or FailureResult. */
sealed class LoadOutcome

/** Where a read photo ended up in the cache: Stored (its key) or Failed (the error). */
sealed interface CacheKey
