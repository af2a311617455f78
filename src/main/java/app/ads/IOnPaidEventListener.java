/*
 * Binder interface for paid-event callbacks, plus a boolean query hasPaidEvents.
 */
package app.ads;

import android.os.IInterface;

public interface IOnPaidEventListener extends IInterface {
	void onPaidEvent(PaidEventParcel parcel);
    boolean hasPaidEvents();
}
