package com.tortetor.utils;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the system settings (where the stream volumes live) for the main screen: each change
 * runs the given listener on the handler's thread, and the screen re-reads its volume there.
 */
public class SettingsContentObserver extends ContentObserver {
    private final Runnable onChanged;

    public SettingsContentObserver(Handler handler, Runnable onChanged) {
        super(handler);
        this.onChanged = onChanged;
    }

    /** Every onChange form ends here. */
    @Override
    public void onChange(boolean selfChange) {
        onChanged.run();
    }
}
