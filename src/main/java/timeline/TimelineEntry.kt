package timeline

/** Something placed on a [scheduling.FrameScheduler] timeline. */
interface TimelineEntry
