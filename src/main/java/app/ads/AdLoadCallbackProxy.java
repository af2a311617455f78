/*
 * Client side of IAdLoadCallback. onAdLoaded sends command 1 with an empty parcel from O(), and
 * onAdFailedToLoad writes its AdErrorParcel through o9.d and sends command 2.
 */
package app.ads;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ads.m9;
import com.google.android.gms.internal.ads.o9;

public final class AdLoadCallbackProxy extends m9 implements IAdLoadCallback{

	AdLoadCallbackProxy(IBinder iBinder) {
		super(iBinder, "com.google.android.gms.ads.internal.client.IAdLoadCallback");
	}

	@Override
	public final void onAdFailedToLoad(AdErrorParcel error) {
		Parcel data;
		data = O();
		
		o9.d(data, error);
		
		T0(2, data);
		
	}

	@Override
	public final void onAdLoaded() {
		
		Parcel data = O();
		T0(1, data);
		
	}

}
