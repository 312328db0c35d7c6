/*
 * Orders thread pairs so that ignored threads and the thread with threadId sort first. All other
 * pairs compare equal.
 */
package app.photo.util

/** 线程排序比较器:被忽略的线程及指定 id 的线程排在前面。 */
class ThreadPriorityComparator(owner: EnhancedCrashHandler, private val threadId: Long) : Comparator<Pair<Thread, Any?>> {
    override fun compare(o1: Pair<Thread, Any?>, o2: Pair<Thread, Any?>): Int {
        val imp2 = if (EnhancedCrashHandler.isIgnoredThread(o2.first.name) || o2.first.id == threadId) 1 else 0
        val imp1 = if (EnhancedCrashHandler.isIgnoredThread(o1.first.name) || o1.first.id == threadId) 1 else 0
        // For example, if o1 is flagged and o2 is not, 0.compareTo(1) is -1, so o1 sorts first.
        return imp2.compareTo(imp1)
    }
}
