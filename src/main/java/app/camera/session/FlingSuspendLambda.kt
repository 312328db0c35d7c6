/*
 * flingCase0 wraps a SonyMtpToggleModeCommand built from enabled and completion in a
 * TimedPtpCommand on transportLib, submits it to the manager's commandRunner and returns what
 * submit returns. flingCase1 reads the skip flags, offsets and the 4, 2 and 1 bits of node.b from
 * node, then logs them through v3.q. After that it runs up to two coroutineScope blocks in order:
 * first the release-point block, then the velocity block. The velocity block runs only when the
 * first block returns false and the 1 bit is set.
 */
package app.camera.session

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Velocity
import app.camera.sony.SonyMtpToggleModeCommand
import app.camera.sony.TimedPtpCommand
import app.camera.sony.UsbTransportLib
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * 把开关命令交给 [SonyCameraManager] 的命令执行器，并返回执行结果。
 */
internal suspend fun flingCase0(
    manager: SonyCameraManager,
    enabled: Boolean,
    completion: f6.p,
    transportLib: UsbTransportLib,
): Any? {
    val command = TimedPtpCommand(SonyMtpToggleModeCommand(enabled, completion), transportLib)
    return manager.commandRunner().submit(command, null)
}

/**
 * 松手后的惯性阶段：先按焦点位置处理，未结束时再按速度执行 fling；
 * 未执行 fling 时把连续变换类型重置为 0。
 */
internal suspend fun flingCase1(
    node: v3.s_2,
    velocity: Velocity
) {
    // If either skip flag is set, the function returns right after logging. It never reads density
    // or starts a block.
    val skipFling = node.d
    val skipFling2 = node.e_2
    val offset = node.f
    val releasePointOffset = node.g
    val offset2 = node.h
    val zoomEnabled = node.b.a(4)
    val panEnabled = node.b.a(2)
    val dragEnabled = node.b.a(1)
    val log = node.b.b
    val startVelocity = v3.q(
        velocity,
        skipFling,
        skipFling2,
        offset,
        releasePointOffset,
        offset2,
        zoomEnabled,
        panEnabled,
        dragEnabled
    )
    log.a(z3.e.Verbose, startVelocity)
    if (skipFling || skipFling2) {
        return
    }
    val density: Density = node.currentValueOf(LocalDensity)
    // The 4 bit with releasePointOffset true picks offset. Otherwise the 2 bit with a non-null
    // offset2 picks offset2. For example, 4 set but releasePointOffset false, with 2 set and
    // offset2 non-null, gives offset2. With neither case, endVelocity is null.
    val releasePoint: Offset? = if (zoomEnabled && releasePointOffset) {
        offset
    } else if (panEnabled && offset2 != null) {
        offset2
    } else {
        null
    }
    val dispatcher = node.b.d
    val endVelocity = releasePoint?.let { z3.g_2(u3.a_2.c(it.packedValue)) }
    val onEnd = androidx.lifecycle.o0_2(dispatcher, endVelocity, null, 2)
    // The block's result is cast to Boolean. True ends the function with no velocity phase.
    val onDrag = coroutineScope(onEnd as suspend CoroutineScope.() -> Any?)
    val onDrag2 = onDrag as Boolean
    if (onDrag2) {
        return
    }
    val endVelocity2 = velocity
    // When the 1 bit is clear, f(0) is called without building the velocity block.
    if (!dragEnabled) {
        node.b.d.f(0)
        return
    }
    // The velocity x and y are packed together, and the current density is passed in a map under
    // the key "density".
    val packedVelocity = a.a_2.b(endVelocity2.x, velocity.y)
    val registerCallbacks = mapOf("density" to density)
    val keysExpectOne = b4.o(node.b.d, packedVelocity, registerCallbacks, null)
    val flingCase1 = coroutineScope(keysExpectOne as suspend CoroutineScope.() -> Any?)
    val flingCase2 = flingCase1 as Boolean
    if (flingCase2) {
        return
    }
    // Both ways of not running the velocity phase (the 1 bit clear, or the block returning false)
    // end with this same call.
    node.b.d.f(0)
}
