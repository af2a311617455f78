/*
 * Binder interface with one no-argument onEvent method returning nothing.
 */
package app.ads;

import android.os.IInterface;

public interface IAdEventCallback extends IInterface {
	void onEvent();
}
