/*
 * Singleton mp whose b method turns an object, expected to be an IBinder, into an
 * AdManagerCreatorProxy.
 */
package app.ads;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.ads.mp;

public final class AdManagerCreatorConverter implements mp {
    public static final AdManagerCreatorConverter INSTANCE = new AdManagerCreatorConverter();
    
    private AdManagerCreatorConverter() {}

    @Override
    public final Object b(Object obj) { // binder -> proxy
        AdManagerCreatorProxy proxy;
        
        IInterface localInterface;
        
        // A null input yields null, and a non-IBinder input fails with ClassCastException at the
        // cast below.
        if(obj == null) {
        	proxy = null;
        } else {
        	IBinder binder = (IBinder) obj;
        	localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.client.IAdManagerCreator");
        	
        	// A local interface that is already an AdManagerCreatorProxy is returned as is;
        	// otherwise a new proxy wraps the binder.
        	if(localInterface instanceof AdManagerCreatorProxy) {
        		 proxy = (AdManagerCreatorProxy) localInterface;
        	}else {
        		proxy = new AdManagerCreatorProxy((IBinder) obj);
        	}
        }
    	return proxy;
    }
}
