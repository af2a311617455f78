/*
 * Client side of IOnPaidEventListener. onPaidEvent writes its PaidEventParcel with o9.d and sends
 * command 1, while hasPaidEvents sends command 2 through N0 and reads a boolean back.
 */
package app.ads;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ads.m9;
import com.google.android.gms.internal.ads.o9;

public final class OnPaidEventListenerProxy extends m9 implements IOnPaidEventListener {

    OnPaidEventListenerProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.internal.client.IOnPaidEventListener");
    }

    @Override
    public final boolean hasPaidEvents() {
        Parcel workParcel;
        boolean posted;

        workParcel = O();
        // The parcel N0 returns replaces the request reference; it is read with o9.g and recycled
        // before the result is returned.
        workParcel = N0(2, workParcel);
        
        posted = o9.g(workParcel);
        
        workParcel.recycle();
        
        return posted;
        
    }

	@Override
	public final void onPaidEvent(PaidEventParcel parcel) {
		
		Parcel workParcel;
		
		workParcel = O();
		o9.d(workParcel, parcel);
		
		T0(1, workParcel);
	}
}
