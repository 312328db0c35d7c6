/*
 * Lifecycle observer tied to one ServicePair entry in the session's panel options; the paired
 * LifecycleObserverDisposable unregisters it and drops the entry.
 */
package app.transfer3;

import app.camera.session.LumixCameraSession;
import app.camera.session.ServicePair;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;

public final class ResumeStateObserver implements LifecycleEventObserver {
    public final LumixCameraSession viewModel;
    public final ServicePair entry;

    public ResumeStateObserver(LumixCameraSession viewModel, ServicePair entry) {
        this.viewModel = viewModel;
        this.entry = entry;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // On resume, move this entry to the end of the list and publish it
        if (event == Lifecycle.Event.ON_RESUME) {
            var value = this.viewModel.getPanelCards();
            var items = value.getOptions();
            ServicePair pair = this.entry;
            // Only an entry already in the list is moved. If remove finds nothing, nothing is
            // added or published, so an entry that was already removed does not come back on a
            // late resume. Publishing a copy keeps later edits to the options list out of the
            // published value.
            if (items.remove(pair)) {
                items.add(pair);
                value.getOptionsState().publish(new ArrayList<>(items));
            }
        }
    }
}
