/*
 * Declares one callback that reports connectivity and the network type name.
 */
package org.welrivel.sdk;

public interface OnNetworkEventListener {
    void onNetworkStateChanged(boolean isConnected, String networkType);
}
