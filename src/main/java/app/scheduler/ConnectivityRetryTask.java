package app.scheduler;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.widget.k;
import androidx.appcompat.widget.p2_2;
import androidx.appcompat.widget.x;

import f4.ItemLoader;

import g4.RetryRequest;

import m4.NetworkHandle;
import m4.TaskQueue;

import n4.RetryException;
import n4.Scheduler;

/**
 * Runs one retry attempt, loading now if a network is connected and queuing the request otherwise.
 */
public final class ConnectivityRetryTask implements Runnable {
    public final Runnable onDone;
    public final int attempt;
    public final ItemLoader holder;
    public final RetryRequest request;

    public ConnectivityRetryTask(ItemLoader itemLoader, RetryRequest retryRequest, int attempt, Runnable onDone) {
        this.holder = itemLoader;
        this.request = retryRequest;
        this.attempt = attempt;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        Scheduler scheduler = (Scheduler) this.holder.scheduler;
        RetryRequest retryRequest = this.request;
        int i = this.attempt;
        Runnable runnable = this.onDone;
        // A RetryException from any step below is reported with attempt plus one instead of being
        // thrown.
        try {
            NetworkHandle networkHandle = (NetworkHandle) this.holder.networkHandle;
            ((TaskQueue) scheduler).submit(new k(networkHandle, 17));
            // A null active network is treated as disconnected.
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) ((Context) this.holder.context).getSystemService("connectivity")).getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                this.holder.startLoad(retryRequest, i);
                return;
            }
            // Without an active connection the retry is queued on the scheduler instead.
            ((TaskQueue) scheduler).submit(new x(this.holder, retryRequest, i));
        } catch (RetryException unused) {
            ((p2_2) this.holder.photoCardContent).u(retryRequest, i + 1, false);
        } finally {
            // Runs on every exit, including the early return and a caught RetryException, so the
            // caller is always notified.
            runnable.run();
        }
    }
}
