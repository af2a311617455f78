/*
 * Client side of IOutOfContextTester. runOutOfContextTest writes the name string, then both
 * IDynamicObject arguments through o9.f, and sends command 1. OutOfContextTesterStub reads them
 * back in that same order.
 */
package app.ads;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ads.m9;
import com.google.android.gms.internal.ads.o9;

import app.dynamic.IDynamicObject;

public final class OutOfContextTesterProxy extends m9 implements IOutOfContextTester{

	OutOfContextTesterProxy(IBinder iBinder) {
		super(iBinder, "com.google.android.gms.ads.internal.client.IOutOfContextTester");
	}

	@Override
	public final void runOutOfContextTest(String name, IDynamicObject wrapname, IDynamicObject wrapaction) {
		Parcel data;
		data = O();
		
		data.writeString(name);
		
		o9.f(data, wrapname);
		o9.f(data, wrapaction);
		
		T0(1, data);		
	}

}
