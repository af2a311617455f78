/*
 * Receiving side of IOutOfContextTester. q6 handles only command 1 and reports any other code as
 * unhandled by returning false.
 */
package app.ads;

import android.os.Parcel;

import com.google.android.gms.internal.ads.n9;
import com.google.android.gms.internal.ads.o9;

import app.dynamic.IDynamicObject;

public abstract class OutOfContextTesterStub extends n9 implements IOutOfContextTester{

	public OutOfContextTesterStub() {
		super("com.google.android.gms.ads.internal.client.IOutOfContextTester");
	}

	@Override
	protected final boolean q6(int command, Parcel data, Parcel reply, int flags) {
		boolean handled = false;
		
		switch (command) {
		case 1:
			// Reads in the proxy's write order: the name string, then two strong binders. Each
			// binder is wrapped by IDynamicObject.Stub.asInterface, then o9.c runs, and only then
			// is runOutOfContextTest called.
			String name = data.readString();
			IDynamicObject holder1 = IDynamicObject.Stub.asInterface(data.readStrongBinder());
			IDynamicObject holder2 = IDynamicObject.Stub.asInterface(data.readStrongBinder());
			
			o9.c(data);
			this.runOutOfContextTest(name, holder1, holder2);
			reply.writeNoException();
			
			handled = true;
			break;
		default:
			handled = false;
		
		}
		
		return handled;
	}

}
