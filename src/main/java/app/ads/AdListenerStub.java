/*
 * Receiving side of IAdListener. q6 switches on the command code, unpacks any argument from
 * readFrom and calls the matching abstract callback, which a subclass supplies. Codes 2 and 8 read
 * their argument and call o9.c on readFrom before dispatching.
 */
package app.ads;

import android.os.Parcel;

import com.google.android.gms.internal.ads.n9;
import com.google.android.gms.internal.ads.o9;

public abstract class AdListenerStub extends n9 implements IAdListener {

	public AdListenerStub() {
		super("com.google.android.gms.ads.internal.client.IAdListener");
	}

	@Override
	protected final boolean q6(int command, Parcel readFrom, Parcel writeTo, int flag) {
		int parcelInt;
		
		parcelInt = 0;
		
		AdErrorParcel parcel;
		
		switch (command) {
		case 1:
			onAdLoaded();
			
			break;
		case 2:
			parcelInt = readFrom.readInt();
            o9.c(readFrom);
            
			this.onAdFailedToLoad(parcelInt);
			
			break;
		case 3:
			onAdOpened();
			break;
		case 4:
			onAdClosed();
			break;
		case 5:
			onAdLeftApplication();
			break;
		case 6:
			onAdClicked();
			break;
		case 7:
			onAdSwipeGesture();
			break;
		case 8:
			parcel = (AdErrorParcel) o9.a(readFrom, AdErrorParcel.CREATOR);
			o9.c(readFrom);
			
			onAdFailedToLoadWithError(parcel);
			
			break;
		
		case 9:
			onAdMuted();
			
			break;
		
		// Unknown codes return false without writing anything to writeTo.
		default: return false;
		
		}
		
		// Every handled code reaches this point, writes writeNoException and returns true.
		writeTo.writeNoException();
		return true;
	}

}
