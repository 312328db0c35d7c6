/*
 * Wraps an upstream flow so that each collection passes values through a key filter bound to tag.
 * Variant 0 uses KeyedFlowFilter and any other value uses MatchingKeyFlowFilter. Every collect
 * builds a fresh filter around the downstream collector, so collectors share no filter state.
 */
package app.ui.transfer;

import kotlin.Unit;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class FilteredFlow implements Flow {
    // Passed through to KeyedFlowFilter to pick its filtering mode.
    public final int variant;

    public final String tag;
    public final Flow upstream;

    public FilteredFlow(String tag, int variant, Object upstream) {
        this.variant = variant;
        // Because of this cast, an upstream that is not a Flow fails here at construction with
        // ClassCastException rather than at collect time.
        this.upstream = (Flow) upstream;
        this.tag = tag;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        switch (this.variant) {
            case 0 -> {
                KeyedFlowFilter keyedFlowFilter = new KeyedFlowFilter(collector, this.tag);
                Object collect = upstream.collect(keyedFlowFilter, continuation);
                // Returning the suspension marker unchanged lets the caller's coroutine suspend;
                // any other result means upstream finished, and Unit is returned.
                if (collect == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return collect;
                }
                return Unit.INSTANCE;
            }
            default -> {
                MatchingKeyFlowFilter keyedFlowFilter2 = new MatchingKeyFlowFilter(collector, this.tag);
                Object collect2 = upstream.collect(keyedFlowFilter2, continuation);
                if (collect2 == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return collect2;
                }
                return Unit.INSTANCE;
            }
        }
    }
}
