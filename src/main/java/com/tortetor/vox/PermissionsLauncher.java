/*
 * A Runnable that opens PermissionsActivity from the held MainActivity each time it runs, using a
 * plain intent with no extras.
 */
package com.tortetor.vox;

import android.content.Intent;

import com.tortetor.settings.PermissionsActivity;

class PermissionsLauncher implements Runnable
{
	final MainActivity activity;
	
	PermissionsLauncher(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		Intent intent = new Intent(this.activity, PermissionsActivity.class);
		this.activity.startActivity(intent);
	}
}
