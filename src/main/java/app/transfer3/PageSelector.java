/*
 * Toggles the selection flag of one photo in a shared list, chosen by the index it is given. Mode
 * 0 serves a swipe: calls closer than 32 ms to the last one are dropped, and an index equal to the
 * last one processed only refreshes the timestamp. Any other mode first resets the swipe state to
 * a fresh SwipeSelectionState when the index is non-negative, then toggles.
 */
package app.transfer3;

import androidx.compose.runtime.MutableState;

import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap;

import java.util.ArrayList;
import java.util.List;

public final class PageSelector implements kotlin.jvm.functions.Function1 {

    /**
     * Zero selects the throttled swipe path; every other value selects the reset-then-toggle path.
     */
    public final int mode;

    public final MutableState stateHolder;

    public final MutableState pages;

    public PageSelector(MutableState $stateHolder, MutableState $pages, int switchingField) {
        this.mode = switchingField;
        this.stateHolder = $stateHolder;
        this.pages = $pages;
    }

    @Override
    public final Object invoke(Object p0) {
        int selectedIndex = (Integer) p0;
        switch (this.mode) {
            case 0:
                long l = System.currentTimeMillis();
                // Ignore updates arriving within 32 ms of the previous one
                long diff = l - ((SwipeSelectionState) stateHolder.getValue()).lastUpdateTime;
                // Example: lastUpdateTime 1000 and a call at 1020 give diff 20, so the call
                // returns without touching either state; at 1040 it proceeds.
                if (diff < 32) {
                    return kotlin.Unit.INSTANCE;
                }
                int lastIndex = ((SwipeSelectionState) stateHolder.getValue()).lastProcessedIndex;
                if (selectedIndex != lastIndex) {
                    MutableState mutableState = pages;
                    Iterable items = (List) mutableState.getValue();
                    // A new list is built and stored rather than changing the old one, so the
                    // MutableState sees a new value; only the item at selectedIndex is replaced by
                    // a copy with isSelected flipped, and the others are reused as they are.
                    ArrayList updated = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(items, 10));
                    int position = 0;
                    for (Object element : items) {
                        int current = position++;
                        // Guards the running position against int overflow before it is compared
                        // with selectedIndex.
                        if (current < 0) {
                            kotlin.collections.CollectionsKt.throwIndexOverflow();
                            throw null;
                        }
                        final PhotoGridItemWithBitmap item = (PhotoGridItemWithBitmap) element;
                        updated.add(current == selectedIndex ? item.copy(item.getIndex(), item.getPhotoInfo(), item.getThumbnail(), !item.isSelected()) : item);
                    }
                    mutableState.setValue(updated);
                    stateHolder.setValue(SwipeSelectionState.copy((SwipeSelectionState) stateHolder.getValue(), selectedIndex, 0L, 5));
                }
                // Runs whether or not an item was toggled, storing a copy that carries time l so
                // the 32 ms window restarts from this call.
                stateHolder.setValue(SwipeSelectionState.copy((SwipeSelectionState) stateHolder.getValue(), 0, l, 3));
                return kotlin.Unit.INSTANCE;
            default:
                // A negative index skips the reset and, matching no position, leaves every item
                // unchanged, though the list is still replaced.
                if (selectedIndex >= 0) {
                    SwipeSelectionState resetState = new SwipeSelectionState();
                    stateHolder.setValue(resetState);
                }
                MutableState mutableState = pages;
                Iterable items = (List) mutableState.getValue();
                ArrayList updated = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(items, 10));
                int position = 0;
                for (Object element : items) {
                    int current = position++;
                    if (current < 0) {
                        kotlin.collections.CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    final PhotoGridItemWithBitmap item = (PhotoGridItemWithBitmap) element;
                    updated.add(current == selectedIndex ? item.copy(item.getIndex(), item.getPhotoInfo(), item.getThumbnail(), !item.isSelected()) : item);
                }
                mutableState.setValue(updated);
                return kotlin.Unit.INSTANCE;
        }
    }
}
