package app.transfer3;

import app.camera.session.LumixCameraSession;
import app.camera.session.ServicePair;
import app.camera.session.StateHolder;

import java.util.ArrayList;

/**
 * Observer that moves entry to the end of the shared items list on every resume.
 */
public final class ResumeStateObserver implements androidx.lifecycle.v_2 {
    public final LumixCameraSession viewModel;
    public final ServicePair entry;

    public ResumeStateObserver(LumixCameraSession viewModel, ServicePair entry) {
        this.viewModel = viewModel;
        this.entry = entry;
    }

    @Override
    public final void onStateChanged(androidx.lifecycle.x source, androidx.lifecycle.o event) {
        // On resume, move this entry to the end of the list and publish it
        if (event == androidx.lifecycle.o.ON_RESUME) {
            StateHolder value = (StateHolder) this.viewModel.ramSupport.getValue();
            value.getClass();
            ArrayList items = value.items;
            ServicePair pair = this.entry;
            // The boolean from remove also serves as a presence check. An entry that is no longer
            // listed, for example after dispose, is not re-added and nothing is published.
            if (items.remove(pair)) {
                items.add(pair);
                i6.e1_2 flow = value.state;
                flow.getClass();
                flow.k(null, pair);
            }
        }
    }
}
