package tabs

import androidx.compose.runtime.MutableIntState

/** 底部面板标签点击：选中该标签 */
class TabSelectAction(private val selectedTab: MutableIntState, private val tab: Int) : () -> Unit {
    override fun invoke() {
        selectedTab.intValue = tab
    }
}
