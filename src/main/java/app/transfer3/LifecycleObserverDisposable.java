package app.transfer3;

import androidx.compose.runtime.DisposableEffectResult;

import app.camera.session.LumixCameraSession;
import app.camera.session.ServicePair;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;

/**
 * Cleanup for the effect that registered observer. It runs when the effect leaves composition or
 * its keys change.
 */
public final class LifecycleObserverDisposable implements DisposableEffectResult {
    public final Lifecycle lifecycle;
    public final ResumeStateObserver observer;
    public final LumixCameraSession viewModel;
    public final ServicePair entry;

    public LifecycleObserverDisposable(Lifecycle lifecycle, ResumeStateObserver observer, LumixCameraSession viewModel, ServicePair entry) {
        this.lifecycle = lifecycle;
        this.observer = observer;
        this.viewModel = viewModel;
        this.entry = entry;
    }

    @Override
    public final void dispose() {
        // Lifecycle callbacks stop before entry is removed. The list is shared and mutated in
        // place, so state must be refreshed afterwards for observers to see the removal.
        this.lifecycle.removeObserver(this.observer);
        var value = this.viewModel.getPanelCards();
        var items = value.getOptions();
        items.remove(entry);
        value.getOptionsState().publish(new ArrayList<>(items));
    }
}
