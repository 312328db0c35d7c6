package app.ui.transfer;

import h5.Unit;
import app.flow.Flow;
import app.flow.FlowCollector;
import l5.Continuation;
import m5.CoroutineSingletons;

/**
 * Flow wrapper that sends every upstream value through a new KeyedFlowFilter. The filter is
 * created on each collect, so collectors never share filter state.
 */
public final class FilteredFlow implements Flow {
    // Passed through to KeyedFlowFilter to pick its filtering mode.
    public final int variant;

    public final String tag;
    public final Flow upstream;

    public FilteredFlow(String tag, int variant, Object upstream) {
        this.variant = variant;
        // The cast fails at construction if upstream is not a Flow.
        this.upstream = (Flow) upstream;
        this.tag = tag;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        // Variant 0 selects filter mode 0. Any other value selects mode 1.
        switch (this.variant) {
            case 0 -> {
                KeyedFlowFilter keyedFlowFilter = new KeyedFlowFilter(collector, this.tag, 0);
                Object collect = upstream.collect(keyedFlowFilter, continuation);
                // The suspend marker is passed up unchanged so the caller suspends too. Otherwise
                // collection has finished and the result is Unit.
                if (collect == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return collect;
                }
                return Unit.INSTANCE;
            }
            default -> {
                KeyedFlowFilter keyedFlowFilter2 = new KeyedFlowFilter(collector, this.tag, 1);
                Object collect2 = upstream.collect(keyedFlowFilter2, continuation);
                if (collect2 == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return collect2;
                }
                return Unit.INSTANCE;
            }
        }
    }
}
