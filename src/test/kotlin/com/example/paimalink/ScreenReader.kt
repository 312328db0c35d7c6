package com.example.paimalink

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Reads and clicks what the app's Compose windows show (the activity's and its dialogs'), from their semantics
 * trees, without waiting for Compose to be idle: the screens' spinners never let it be.
 */
object ScreenReader {
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
    }

    private fun owners(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { owners(view.getChildAt(it)) }
        else -> emptyList()
    }

    // A layout change that keeps the root's size waits for a draw, which Robolectric never makes: lay out first.
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun nodes(): List<SemanticsNode> =
        windows().flatMap { owners(it) }.onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    fun textsOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /**
     * Gives Compose a new main-thread dispatcher for the activity a test is about to start. The process keeps one
     * (AndroidUiDispatcher.Main) bound to the first test's Choreographer; Robolectric's reset between tests leaves
     * it stale, so a later activity's screen would never recompose after a click.
     */
    fun freshUiDispatcher() {
        val type = AndroidUiDispatcher::class.java
        val dispatcher = type.getDeclaredConstructor(Choreographer::class.java, Handler::class.java)
            .apply { isAccessible = true }.newInstance(Choreographer.getInstance(), Handler(Looper.getMainLooper()))
        val main = type.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null)
        main.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(main, dispatcher + dispatcher.frameClock)
    }

    /** Every text the app's windows show now. */
    fun texts(): List<String> = nodes().flatMap { textsOf(it) }

    /** Clicks the clickable node that shows [text], then lets the main looper run for [settle]. */
    fun click(text: String, settle: Duration = Duration.ofMillis(500)) {
        val node = nodes().lastOrNull { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && textsOf(n).any { it == text } }
            ?: error("nothing clickable shows \"$text\"; shown: ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle(settle)
    }

    /**
     * Lets the main looper run for [time], laying the windows out as it goes: under Robolectric a Compose view's
     * invalidate() brings no draw pass, so content that changed after the first layout (a new screen's Scaffold)
     * would stay unmeasured and its slots never composed; and state written by a click is sent to the composition here.
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun idle(time: Duration = Duration.ofMillis(500)) {
        val step = Duration.ofMillis(100)
        var left = time
        while (!left.isNegative && !left.isZero) {
            Snapshot.sendApplyNotifications() // its own sender may be gone with an earlier test's compose rule
            shadowOf(Looper.getMainLooper()).idleFor(minOf(step, left))
            windows().flatMap { owners(it) }.forEach { it.measureAndLayoutForTest() }
            left -= step
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles (laying the windows out) until [ok] holds, or fails after [timeoutMs] saying what never happened. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (!ok()) {
            if (System.currentTimeMillis() > until) error("$what never happened; shown: ${texts()}")
            idle(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    /**
     * Has each window's recomposer run on this test's Choreographer and main looper (Compose's frame clock keeps
     * the run's first test's); returns the factory it replaces, for [restoreRecomposers].
     */
    @OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun freshRecomposers(): WindowRecomposerFactory = WindowRecomposerPolicy.getAndSetFactory(object : WindowRecomposerFactory {
        override fun createRecomposer(windowRootView: View) = windowRootView
            .createLifecycleAwareWindowRecomposer(Dispatchers.Main + AndroidUiFrameClock(Choreographer.getInstance()))
    })

    @OptIn(androidx.compose.ui.InternalComposeUiApi::class)
    fun restoreRecomposers(factory: WindowRecomposerFactory?) { factory?.let { WindowRecomposerPolicy.setFactory(it) } }
}
