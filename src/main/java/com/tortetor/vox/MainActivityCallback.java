/*
 * Answers the player's start check from MainActivity's speechActive and muted flags, allowing a
 * start only when both are false; the failure and finish callbacks do nothing.
 */
package com.tortetor.vox;

import com.tortetor.vox.ReverbPlayer.PlaybackListener;

class MainActivityCallback implements PlaybackListener
{
	final MainActivity activity;
	
	MainActivityCallback(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public boolean canStart()
	{
		return !this.activity.speechActive && !this.activity.muted;
	}
	
	@Override
	public void onPrepareFailed()
	{
	}
	
	@Override
	public void onFinished()
	{
	}
}
