/*
 * Plays the video file named by the "path" intent extra on a surface, with a seek bar, play/pause
 * and a five-second rewind. surfaceCreated builds the player and prepares it on a background
 * thread. onPrepared then resizes the view to the video's aspect ratio, starts playback and begins
 * a timer chain that refreshes the seek bar every 500 ms. The paused and seeking flags are shared
 * by UI callbacks and timer threads: paused ends the chain, and seeking keeps ticks from moving
 * the bar. surfaceDestroyed releases the player and clears the field.
 */
package com.tortetor.videolibrary;

import app.resources.ids.ColorRes;
import app.resources.ids.DrawableIds;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.appcompat.content.res.AppCompatResources;

import com.tortetor.ui.VideoViewSurfaceView;

import java.util.Timer;
import java.util.TimerTask;

public final class PlaybackActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnSeekCompleteListener
{
	private VideoViewSurfaceView videoView = null;
	private MediaPlayer mediaPlayer = null;
	private String videoPath = null;
	private boolean paused = false;
	private SeekBar seekBar = null;
	/**
	 * True from the start of a drag until 200 ms after the resulting seek completes, and again
	 * after onPause; while it is set, timer ticks leave the bar alone so it does not jump back
	 * under the finger.
	 */
	private boolean seeking = false;
	
	/**
	 * Runs on a Timer thread. It posts a seek-bar refresh to the UI thread unless seeking is set,
	 * then, unless paused is set, schedules itself again 500 ms later on a new Timer, so the chain
	 * lasts until paused turns true.
	 */
	public final void scheduleProgressUpdate()
	{
		if ( !this.seeking )
		{
			try
			{
				PlaybackActivity.this.runOnUiThread(() -> PlaybackActivity.updateSeekProgress(PlaybackActivity.this));
			}
			catch ( Exception e )
			{
			}
		}
		
		if ( !this.paused )
		{
			new Timer().schedule(
				new TimerTask()
				{
					@Override
					public void run()
					{
						PlaybackActivity.this.scheduleProgressUpdate();
					}
				}, 500L
			);
		}
	}
	
	/**
	 * Copies the player position in milliseconds into the bar, whose max onPrepared set to the
	 * duration in milliseconds; the null checks cover a tick that lands after surfaceDestroyed
	 * released and nulled the player.
	 */
	private static final void updateSeekProgress(PlaybackActivity activity)
	{
		if ( activity.mediaPlayer != null )
		{
			if ( activity.seekBar != null )
			{
				activity.seekBar.setProgress(activity.mediaPlayer.getCurrentPosition());
			}
		}
	}
	
	@Override
	public void onClick(View view)
	{
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		this.seeking = true;
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Progress is in the same milliseconds as the max, so it goes straight to seekTo; seeking
		// stays true until onSeekComplete.
		this.mediaPlayer.seekTo(seekBar.getProgress());
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		// Keeps seeking set 200 ms longer so ticks keep skipping the bar just past the seek; the
		// sleep blocks whichever thread delivers this callback, and rewinds land here too.
		SystemClock.sleep(200L);
		this.seeking = false;
	}
	
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		this.setContentView(LayoutIds.playbackActivity);
		this.getWindow().setNavigationBarColor(this.getColor(ColorRes.navigationBar));
		this.videoPath = this.getIntent().getStringExtra("path");
		this.videoView = this.findViewById(ViewIds.videoView);
		if ( this.videoView != null )
			this.videoView.setOnClickListener(this);
		if ( this.videoView != null )
			this.videoView.setClickable(false);
		if ( this.videoView != null )
			this.videoView.getHolder().addCallback(this);
		this.seekBar = this.findViewById(ViewIds.seekBar);
		if ( this.seekBar != null )
			this.seekBar.setOnSeekBarChangeListener(this);
	}
	
	public final void cancelButton(View view)
	{
		this.finish();
	}
	
	public final void playButton(View view)
	{
		if (this.mediaPlayer.isPlaying() )
		{
			this.mediaPlayer.pause();
			this.runOnUiThread(() -> PlaybackActivity.showPausedButton(view, PlaybackActivity.this));
		}
		else
		{
			this.mediaPlayer.start();
			this.runOnUiThread(() -> PlaybackActivity.showPlayingButton(view, PlaybackActivity.this));
		}
	}
	
	private static final void showPausedButton(View view, PlaybackActivity activity)
	{
		((Button) view).setBackground(AppCompatResources.getDrawable(activity, DrawableIds.play));
	}
	
	private static final void showPlayingButton(View view, PlaybackActivity activity)
	{
		((Button) view).setBackground(AppCompatResources.getDrawable(activity, DrawableIds.pause));
	}
	
	public final void rewindButton(View view)
	{
		// Steps back 5000 ms, clamped at zero: at 3200 ms the raw value is -1800, so playback
		// jumps to 0.
		int newPosition = this.mediaPlayer.getCurrentPosition() - 5000;
		if ( newPosition < 0 )
			newPosition = 0;
		this.mediaPlayer.seekTo(newPosition);
	}
	
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	public void onPause()
	{
		super.onPause();
		
		if ( this.mediaPlayer != null )
		{
			this.mediaPlayer.stop();
		}
		this.paused = true;
		this.seeking = true;
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}
	
	public void surfaceCreated(SurfaceHolder holder)
	{
		// The new player's progress updates run again after a pause ended them.
		this.paused = false;
		this.seeking = false;
		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setScreenOnWhilePlaying(true);
		this.mediaPlayer.setOnPreparedListener(this);
		this.mediaPlayer.setOnCompletionListener(this);
		this.mediaPlayer.setOnSeekCompleteListener(this);
		this.mediaPlayer.setDisplay(this.videoView.getHolder());
		
		try
		{
			// prepare() blocks until the file is ready, so it runs on its own thread; if
			// setDataSource or prepare throws, the error is only printed and onPrepared never
			// runs.
			this.prepareInBackground();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if ( this.mediaPlayer != null )
		{
			this.mediaPlayer.stop();
			this.mediaPlayer.setDisplay(null);
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
	}
	
	private final void prepareInBackground()
	{
		new Thread(() -> PlaybackActivity.prepareMediaPlayer(this)).start();
	}
	
	private static final void prepareMediaPlayer(PlaybackActivity activity)
	{
		try
		{
			activity.mediaPlayer.setDataSource(activity.videoPath);
			activity.mediaPlayer.prepare();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public void onCompletion(MediaPlayer mp)
	{
		this.runOnUiThread(() -> PlaybackActivity.resetPlayButton(PlaybackActivity.this));
	}
	
	private static final void resetPlayButton(PlaybackActivity activity)
	{
		View button = activity.findViewById(ViewIds.playButton);
		((Button) button).setBackground(AppCompatResources.getDrawable(activity, DrawableIds.play));
	}
	
	public void onPrepared(MediaPlayer mp)
	{
		int videoWidth = this.mediaPlayer.getVideoWidth();
		int videoHeight = this.mediaPlayer.getVideoHeight();
		this.videoView.videoWidth = videoWidth;
		this.videoView.videoHeight = videoHeight;
		int winWidth = this.videoView.getWidth();
		int winHeight = this.videoView.getHeight();
		float videoAspect = (float) videoWidth / (float) videoHeight;
		float viewWidth = winWidth;
		float viewHeight = winHeight;
		ViewGroup.LayoutParams params = this.videoView.getLayoutParams();
		// Fit the video into the view while keeping its aspect ratio
		if ( videoAspect > viewWidth / viewHeight )
		{
			// Video wider than the view: fill the width and derive the height. A 1920x1080 video
			// (aspect about 1.78) in a 1080x1920 view gets 1080 wide by 1080/1.78 = 607 high.
			params.width = winWidth;
			params.height = (int) (viewWidth / videoAspect);
		}
		else
		{
			// Otherwise fill the height: the same video in a 2400x1080 view gets 1080*1.78 = 1920
			// wide by 1080 high.
			params.width = (int) (viewHeight * videoAspect);
			params.height = winHeight;
		}
		
		this.videoView.setLayoutParams(params);
		if ( !this.mediaPlayer.isPlaying() )
		{
			this.seekBar.setMax(this.mediaPlayer.getDuration());
			this.seekBar.setProgress(0);
			this.mediaPlayer.start();
			(new Timer()).schedule(new TimerTask()
			{
				public void run()
				{
					PlaybackActivity.this.scheduleProgressUpdate();
				}
			}, 1000L);
		}
		
		this.videoView.setClickable(true);
	}
}
