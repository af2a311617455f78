package support;

import android.os.Looper;

/**
 * Readies the calling thread for building a camera capture session: the main screen builds it on
 * a plain executor thread, and framework pieces that make a Handler on the calling thread need
 * that thread to have a Looper.
 */
public abstract class ConfigCompat {
    /** Gives the calling thread a Looper if it has none yet; a thread that has one keeps it. */
    public static void prepare() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
    }
}
