package com.brasarex;

import com.brasarex.host.Host;

/**
 * Robolectric creates this in place of the manifest's MMApp (its "Test" prefix rule), so that the
 * device's part exists before the app starts.
 */
public class TestMMApp extends MMApp {
    @Override
    public void onCreate() {
        Host.prepare(this);
        super.onCreate();
    }
}
