/*
 * Declares one callback with a received message's text, remote contact and sender URI.
 */
package org.welrivel.sdk;

public interface OnTextMessageListener {
    void onTextMessageReceived(String message, String remoteContact, String fromUri);
}
