/*
 * Binder interface declaring a single no-argument event callback, onAdEvent.
 */
package app.ads;

import android.os.IInterface;

public interface IAdCallback extends IInterface {
    void onAdEvent();
}
