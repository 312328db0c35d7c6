/*
 * Bundles several UI callbacks into one single-argument function, with kind picking the branch and
 * four captured values plus p1 supplying its inputs. Kind 0 computes one animation frame between
 * two ZoomTransforms and applies it to a ZoomableCore. Kind 1 builds a QR preview view from a
 * Context. Kinds 2 and 3 handle template picking: 2 completes a pick or stores it, and 3 fills a
 * lazy grid with the choices. Kind 4 handles a scanned binding token, kind 5 starts the FTP server
 * after the user confirms, and the default toggles an id in one of two preference-backed sets.
 */
package app.privario.zoom

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.lifecycle.LifecycleOwner
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ScaleFactor
import androidx.compose.ui.util.lerp
import com.github.panpf.zoomimage.ZoomableCore
import com.github.panpf.zoomimage.util.ZoomLogger
import com.github.panpf.zoomimage.util.ZoomTransform

import com.example.paimalink.MainActivity
import com.example.paimalink.ftp.FtpServerManager
import stubs.QrScannerCamera
import com.example.paimalink.ui.screen.createPreviewView
import com.example.paimalink.ui.screen.IndexAccessLambda
import com.example.paimalink.util.FileLogger

import app.camera3.ChosenOutcome
import app.camera3.TemplateSelection
import app.transfer2.TemplateChoice
import androidx.compose.foundation.lazy.grid.GridItemSpan
import app.ui.transfer.AutoCard
import app.ui.transfer.GridContentBuilder
import app.ui.transfer.Template
import app.ui.transfer.TemplateCard

import app.transfer2.TemplateEntry
import app.ui.transfer.PickResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import app.camera3.TemplateCatalogController
import app.camera3.TemplatePickerRequest

import app.transfer3.MainActivityContent
import shared.SharedAction
import app.transfer3.saveCollapsedCaptureHourKeys
import app.transfer3.saveCollapsedTransferHourKeys
import app.transfer3.setBooleanState2

/**
 * 合并多个 UI 回调的 Lambda 类，kind 决定执行哪一段逻辑。
 */
class UiCallbackHandler(
    @JvmField val captured1: Any?,
    @JvmField val captured2: Any?,
    @JvmField val captured3: Any?,
    @JvmField val captured4: Any?,
    @JvmField val kind: Int
) : Function1<Any?, Any?> {

    /**
     * Each branch casts the captures and p1 to the types its kind expects, so a mismatched
     * construction fails with ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> {
            val start = captured1 as ZoomTransform
            val stop = captured2 as ZoomTransform
            val core = captured3 as ZoomableCore
            val reason = captured4 as String
            // At fraction 0 lerp yields the start values and at 1 the stop values; for example, a
            // scale going from 1 to 3 at 0.5 gives 2.
            val fraction = p1 as Float

            val startRotation = start.rotation
            val startScale = start.scale
            val startRotationOrigin = start.rotationOrigin
            val stopRotation = stop.rotation
            val stopScale = stop.scale
            val stopRotationOrigin = stop.rotationOrigin
            val startScaleOrigin = start.scaleOrigin
            val stopScaleOrigin = stop.scaleOrigin
            if (startScaleOrigin != stopScaleOrigin) {
                // Differing scale origins are only allowed when at least one side's scale is the
                // identity scale. Otherwise require throws IllegalArgumentException before any frame is
                // applied.
                require(startScale == ZoomTransform.IDENTITY.scale || stopScale == ZoomTransform.IDENTITY.scale) {
                    "When both start and stop TransformCompat's scale are not empty, their scaleOrigin must be the same: start.scaleOrigin=${
                        startScaleOrigin
                    }, stop.scaleOrigin=${stopScaleOrigin}"
                }
            }
            // Rotation origins follow the same rule, with a rotation of 0 playing the part of the
            // identity.
            require(startRotationOrigin == stopRotationOrigin || startRotation == 0.0f || stopRotation == 0.0f) {
                "When both start and stop TransformCompat's rotation are not zero, their rotationOrigin must be the same: start.rotationOrigin=${
                    startRotationOrigin
                }, stop.rotationOrigin=${stopRotationOrigin}"
            }

            // 原点不同时，取非空（非零）一方的原点
            val resolveScaleOrigin =
                if (startScaleOrigin != stopScaleOrigin) {
                    // If start scale is 2 with origin A and stop is the identity with origin B, A
                    // is kept, because the side that actually scales decides the origin.
                    if (stopScale == ZoomTransform.IDENTITY.scale) startScaleOrigin else stopScaleOrigin
                } else {
                    startScaleOrigin
                }

            // When stop rotation is 0, the start origin is kept even if the two origins differ.
            val resolveRotationOrigin =
                if (startRotationOrigin != stopRotationOrigin && stopRotation != 0.0f) {
                    stopRotationOrigin
                } else {
                    startRotationOrigin
                }

            // For example, an offset going from (0,0) to (100,40) at fraction 0.25 gives (25,10),
            // and a rotation from 0 to 90 at 0.5 gives 45.
            val transform = ZoomTransform(
                ScaleFactor(
                    lerp(startScale.scaleX, stopScale.scaleX, fraction),
                    lerp(startScale.scaleY, stopScale.scaleY, fraction)
                ),
                Offset(
                    lerp(start.offset.x, stop.offset.x, fraction),
                    lerp(start.offset.y, stop.offset.y, fraction)
                ),
                lerp(startRotation, stopRotation, fraction),
                resolveScaleOrigin,
                resolveRotationOrigin
            )
            val logger = core.logger
            // The message string is only built when Verbose passes the logger's level, so
            // frames are not spent formatting logs that would be dropped.
            if (ZoomLogger.Level.Verbose >= logger.level) {
                logger.log(
                    ZoomLogger.Level.Verbose,
                    "ZoomableState. $reason. animated running. fraction=$fraction, userTransform=${transform}"
                )
            }
            // Every frame replaces the user transform with the interpolated one, so the last
            // frame, at fraction 1, leaves exactly the stop values apart from the resolved
            // origins.
            core.updateUserTransform(transform)
            Unit
        }

            1 -> {
            // Unlike the other branches, this one returns whatever createPreviewView returns
            // instead of Unit.
            createPreviewView(
                captured1 as QrScannerCamera,
                captured2 as LifecycleOwner,
                captured3 as MutableState<Boolean>,
                captured4 as (String) -> Unit,
                p1 as Context
            )
        }

            2 -> {
            val request = captured1 as TemplatePickerRequest
            val onPicked = captured2 as (TemplateSelection?) -> Unit
            val state = captured3 as MutableState<PickResult?>
            val state1 = captured4 as MutableState<Boolean>
            val picked = p1 as PickResult
            // A result that is not a Template counts as one page.
            val pages = (picked as? Template)?.entry?.frameCount ?: 1
            // The pick completes at once only when the request has no items and the template has
            // at most one page. A non-Template result then reaches onPicked as null. Every
            // other case stores the result and raises the flag for a follow-up step.
            if (request.taskIds.isEmpty() && pages <= 1) {
                // ChosenOutcome copies id, revision, name and frame count from the entry, and a
                // non-Template pick gives null.
                val meta = (picked as? Template)?.entry?.let { p ->
                    ChosenOutcome(TemplateChoice(p.templateId, p.revision, p.name, p.frameCount))
                }
                onPicked(meta)
            } else {
                // The result is stored before the flag is raised, so anything reacting to the flag
                // already sees the pick.
                state.value = picked
                state1.value = true
            }
            Unit
        }

            3 -> {
            val list = captured1 as List<*>
            val picked = captured2 as PickResult?
            val onPicked = captured3 as (PickResult?) -> Unit
            val controller = captured4 as TemplateCatalogController
            // p1 is the grid scope, and this branch only adds content to it.
            val ls = p1 as LazyGridScope
            // One spanned header cell (the Auto card) comes first, then one card per template.
            ls.item(span = { GridItemSpan(maxLineSpan) }) {
                // The Auto card counts as selected when the current pick is GridContentBuilder,
                // and tapping it passes GridContentBuilder to onPicked.
                AutoCard(picked == GridContentBuilder) { onPicked(GridContentBuilder) }
            }
            ls.items(
                count = list.size,
                key = { i -> (list[i] as TemplateEntry).let { "${it.templateId}@${it.revision}" } },
                span = null,
                contentType = IndexAccessLambda(list, 5),
            ) { i ->
                val entry = list[i] as TemplateEntry
                // A card is marked selected only when the pick is a Template whose entry equals
                // this one.
                TemplateCard(entry, (picked as? Template)?.entry == entry, controller) { onPicked(Template(entry)) }
            }
            Unit
        }

            4 -> {
            val activity = captured1 as MainActivity
            val state = captured2 as MutableState<String?>
            val state1 = captured3 as MutableState<Boolean>
            val state2 = captured4 as MutableState<Boolean>
            val result = p1 as String
            // The scanned string is stored first, then state1 is switched off through
            // setBooleanState2 and state2 switched on, in that order.
            FileLogger.i(activity.logTag, "Binding token scanned, showing confirmation")
            state.value = result
            setBooleanState2(state1, false)
            state2.value = true
            Unit
        }

            5 -> {
            val manager = captured1 as FtpServerManager
            val coroutineScope = captured2 as CoroutineScope
            val context = captured3 as Context
            val state = captured4 as MutableState<Boolean>
            val skipMode = p1 as Boolean
            FileLogger.i(
                "TransferActivity",
                "用户确认启动FTP服务，跳过损坏照片: $skipMode"
            )
            // The flag is set before SharedAction runs, so the start it launches sees the user's
            // choice.
            manager.skipCorruptedPhotos = skipMode

            // SharedAction's FTP start launches in coroutineScope and returns immediately, so this
            // callback never waits for the server to start.
            SharedAction(manager, coroutineScope, context, state, 5).invoke(null)
            Unit
        }

            else -> {
            val state = captured1 as State<Boolean>
            @Suppress("UNCHECKED_CAST")
            val selectedApps = captured2 as MutableState<Set<String>>
            val prefs = captured3 as SharedPreferences
            @Suppress("UNCHECKED_CAST")
            val selectedPumps = captured4 as MutableState<Set<String>>
            val id = p1 as String
            // state picks which set is toggled and which save helper runs: true means the capture
            // set and false the transfer set.
            if (state.value) {
                val current = selectedApps.value
                // This toggles membership: with {a, b}, id b gives {a} and id c gives {a, b, c}.
                val updated = if (id in current) (current subtract setOf(id)) else (current + id)
                // The helper receives the MutableState and the new set together, and current was
                // read just before the call.
                saveCollapsedCaptureHourKeys(prefs, selectedApps, updated)
            } else {
                val current = selectedPumps.value
                // The same toggle rule as the capture branch, applied to the transfer set.
                val updated = if (id in current) (current subtract setOf(id)) else (current + id)
                saveCollapsedTransferHourKeys(prefs, selectedPumps, updated)
            }
            Unit
        }

        }
    }
}
