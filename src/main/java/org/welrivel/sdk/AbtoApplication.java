package org.welrivel.sdk;

import android.app.Application;

import org.welrivel.db.DBProvider;

/**
 * Holds the one AbtoPhone of the process and the store behind it; both are made on first use,
 * the phone on the thread that asks (its handler needs that thread's looper).
 */
public class AbtoApplication extends Application {
    private AbtoPhone abtoPhone;
    private DBProvider contentProvider;

    public synchronized AbtoPhone getAbtoPhone() {
        if (abtoPhone == null) {
            abtoPhone = AbtoPhone.init(this);
        }
        return abtoPhone;
    }

    public synchronized DBProvider getContentProvider() {
        if (contentProvider == null) {
            DBProvider provider = new DBProvider();
            // attachInfo calls onCreate, which opens the database helper.
            provider.attachInfo(this, null);
            contentProvider = provider;
        }
        return contentProvider;
    }
}
