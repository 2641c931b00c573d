/*
 * Declares one callback that takes a contact's presence status and status text.
 */
package org.welrivel.sdk;

import org.welrivel.api.SipManager;

public interface OnPresenceListener {
    void onPresenceChanged(String contact, SipManager.PresenceStatus status, String statusText);
}
