/*
 * Receiving side of IOnPaidEventListener, plus an asInterface lookup that gives callers either a
 * local implementation or an OnPaidEventListenerProxy. q6 serves command 1 by reading a
 * PaidEventParcel and calling onPaidEvent, and command 2 by calling hasPaidEvents and writing the
 * answer into the reply.
 */
package app.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.ads.n9;
import com.google.android.gms.internal.ads.o9;

public abstract class OnPaidEventListenerStub extends n9 implements IOnPaidEventListener {

    public OnPaidEventListenerStub() {
        super("com.google.android.gms.ads.internal.client.IOnPaidEventListener");
    }

    public static IOnPaidEventListener asInterface(IBinder binder) {
        IOnPaidEventListener listener;

        IInterface localInterface;

        // A null binder gives a null listener rather than a proxy.
        if (binder == null) {
            listener = null;

        } else {
            localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.client.IOnPaidEventListener");

            // When queryLocalInterface finds an IOnPaidEventListener for this descriptor, that
            // object is used directly; otherwise calls go through a new OnPaidEventListenerProxy
            // wrapping the binder.
            if (localInterface instanceof IOnPaidEventListener) {
                listener = (IOnPaidEventListener) localInterface;

            } else {
                listener = new OnPaidEventListenerProxy(binder);

            }

        }

        return listener;


    }

    @Override
    protected final boolean q6(int command, Parcel readIn, Parcel writeTo, int flag) {
        boolean hasEvents;
        PaidEventParcel parcel;

        boolean success = false;

        switch (command) {
            case 1:
                parcel = (PaidEventParcel) o9.a(readIn, PaidEventParcel.CREATOR);

                o9.c(readIn);

                this.onPaidEvent(parcel);
                writeTo.writeNoException();

                success = true;
                break;

            case 2:
                hasEvents = this.hasPaidEvents();
                writeTo.writeNoException();

                int ignored = o9.b;

                // The boolean goes out as int 1 or 0, after writeNoException.
                writeTo.writeInt(hasEvents ? 1 : 0);

                success = true;
                break;

            // Unknown codes return false and write nothing to writeTo.
            default:
                success = false;
        }

        return success;
    }


}
