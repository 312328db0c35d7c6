package shared

/** The photo pager's page count: one page per photo of the list it pages through. */
class PageCountProvider(private val pages: List<*>, private val kind: Int) : () -> Int {
    override fun invoke(): Int = pages.size
}
