/*
 * Decides whether an MTP fallback may proceed by checking ordered rules against a request. The
 * first matching denial wins; otherwise the request is allowed. Each decision's metric reason is
 * counted in a shared concurrent map and logged before the decision is returned.
 */
package app.mtp.fallback

import app.camera.sony.ConnectMode
import com.example.paimalink.util.FileLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

public object FallbackPolicy {
    val decisionCounts = ConcurrentHashMap<String, AtomicLong>()

    fun decide(request: FallbackRequest): FallbackDecision {
        val decision = when {
            // Rules are checked top to bottom, e.g. PTP_LIBRARY_UNAVAILABLE in PTP mode with
            // libraryFallbackVerified false passes the first five checks and is denied as
            // denied_library_fallback_unverified_cohort.
            request.reason == FallbackReason.LEGACY_UI_REQUEST -> deny("legacy_ui_hidden")
            request.reason == FallbackReason.DIAGNOSTIC_OVERRIDE -> deny("diagnostic_override_disabled")
            // Repetition needs at least two consecutive failures: a count of 1 is denied, while 2
            // falls through to allowed_repeated_mode_transition_failure.
            request.reason == FallbackReason.REPEATED_MODE_TRANSITION_FAILURE &&
                request.consecutiveFailures < 2 -> deny("transition_failure_not_repeated")
            request.reason == FallbackReason.REPEATED_PROTOCOL_ROUTE_FAILURE &&
                request.consecutiveFailures < 2 -> deny("route_failure_not_repeated")
            request.reason == FallbackReason.PTP_LIBRARY_UNAVAILABLE &&
                request.connectMode != ConnectMode.PTP -> deny("library_route_exists")
            request.reason == FallbackReason.PTP_LIBRARY_UNAVAILABLE &&
                !request.libraryFallbackVerified -> deny("library_fallback_unverified_cohort")
            else -> FallbackDecision(
                metricReason = "allowed_${request.reason.name.lowercase()}",
                allowed = true,
            )
        }
        // computeIfAbsent with an AtomicLong keeps per-reason counts correct when decide runs on
        // several threads at once.
        decisionCounts.computeIfAbsent(decision.metricReason) { AtomicLong() }
            .incrementAndGet()
        FileLogger.i(
            "SonyLegacyMtpFallback",
            "decision=${if (decision.allowed) "allow" else "deny"}, reason=${decision.metricReason}, " +
                "request=${request.reason}, mode=${request.connectMode}, " +
                "pid=0x${request.productId.toString(16)}, failures=${request.consecutiveFailures}, " +
                "libraryVerified=${request.libraryFallbackVerified}"
        )
        return decision
    }

    /**
     * Denials get the prefix denied_, so deny("x") yields denied_x, which keeps them apart from
     * allowed_ keys in the counts.
     */
    fun deny(reason: String): FallbackDecision = FallbackDecision(
        metricReason = "denied_$reason",
        allowed = false,
    )
}
