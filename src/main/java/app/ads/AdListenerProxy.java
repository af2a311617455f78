/*
 * Client side of the IAdListener binder interface. Each callback takes a fresh parcel from O(),
 * writes any argument into it, and passes it to T0 with a fixed command code. These codes must
 * stay in step with AdListenerStub's switch: 1 loaded, 2 failed with an int, 3 opened, 4 closed, 5
 * left application, 6 clicked, 7 swipe, 8 failed with an AdErrorParcel, 9 muted.
 */
package app.ads;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ads.m9;
import com.google.android.gms.internal.ads.o9;

public final class AdListenerProxy extends m9 implements IAdListener {

    AdListenerProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.internal.client.IAdListener");
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        Parcel workParcel;

        workParcel = O();
        // The error code is the only payload of command 2, and AdListenerStub reads it back with
        // readInt.
        workParcel.writeInt(errorCode);
        T0(2, workParcel);
    }

	@Override
	public final void onAdClicked() {
		T0(6, O());
		
	}
	
	@Override
	public final void onAdLoaded() {
		T0(1, O());
	}

	@Override
	public final void onAdClosed() {
		T0(4, O());
		
	}  
	@Override
	public final void onAdOpened() {
		T0(3, O());
		
	}
	  
	@Override
	public final void onAdSwipeGesture() {
		T0(7, O());
		
	}
	
	@Override
	public final void onAdLeftApplication() {
		T0(5, O());
	}
	@Override
	public final void onAdMuted() {
		T0(9, O());
		
	}
	@Override
	public final void onAdFailedToLoadWithError(AdErrorParcel parcel) {
		Parcel workparcel;
		workparcel = O();
		o9.d(workparcel, parcel);
		
		T0(8, workparcel);
		
	}
  
}
