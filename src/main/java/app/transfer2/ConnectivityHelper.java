/*
 * Pairs a ConnectivityManager with a function that yields a list of LocalSubnet values, supplied
 * by a ServiceProvider built with argument 20.
 */
package app.transfer2;

import android.net.ConnectivityManager;
import app.network.ServiceProvider;

public final class ConnectivityHelper {
    public final ConnectivityManager connectivityManager;
    public final kotlin.jvm.functions.Function0<? extends java.util.List<? extends LocalSubnet>> cache;

    public ConnectivityHelper(ConnectivityManager connectivityManager) {
        ServiceProvider serviceProvider = new ServiceProvider(20);
        this.connectivityManager = connectivityManager;
        this.cache = (kotlin.jvm.functions.Function0) serviceProvider;
    }
}
