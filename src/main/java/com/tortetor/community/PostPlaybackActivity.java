/*
 * Plays a post's video with ExoPlayer on a SurfaceView and handles play, like, comment and cancel
 * actions for it. The activity itself is the Runnable that updates the seek bar every 500 ms on
 * the main looper until it is destroyed. The first update past one second hides the loading
 * spinner together with the controls. Taps on the video surface show or hide the controls. A like
 * changes the icon at once, then sends a POST or DELETE, and a failure puts the icon back.
 */
package com.tortetor.community;

import app.comments.Post;

import app.network.HttpRequest;

import app.resources.ids.DrawableIds;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

public class PostPlaybackActivity extends Activity implements SeekBar.OnSeekBarChangeListener, Runnable, View.OnClickListener {
	Post post;
	ExoPlayer player;
	SeekBar seekBar;
	View controlsBar;
	View overlayBar;
	ProgressBar loadingSpinner;
	/**
	 * True while the user drags the seek bar, so run() does not overwrite the thumb position
	 * mid-drag.
	 */
	Boolean seekTracking = false;
	/**
	 * Once true, run() stops rescheduling itself.
	 */
	Boolean destroyed = false;
	final Handler progressHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.postPlayback);
		// The whole Post arrives as a parcelable extra, and its isLiked decides the starting icon.
		this.post = getIntent().getParcelableExtra("post");
		if(this.post.isLiked)
			this.markLiked();
		this.seekBar = findViewById(ViewIds.seekBar);
		this.seekBar.setOnSeekBarChangeListener(this);
		this.controlsBar = findViewById(ViewIds.controlsBar);
		this.overlayBar = findViewById(ViewIds.overlayBar);
		this.loadingSpinner = findViewById(ViewIds.loadingSpinner);
		SurfaceView playerView = findViewById(ViewIds.playerView);
		this.player = new ExoPlayer.Builder(this).build();
		this.player.setVideoSurfaceView(playerView);
		// The video address is baseUrl followed by "/post/<id>/video".
		this.player.setMediaItem(MediaItem.fromUri(TorteTor.baseUrl + "/post/" + this.post.postId + "/video"));
		this.player.prepare();
		this.player.setPlayWhenReady(true);
		playerView.setOnClickListener(this);
		// Starts the 500 ms progress loop that run() keeps going.
		this.progressHandler.post(this);
	}

	public void hideControlsAsync() {
		runOnUiThread(()->hideControlsNow());
	}

	private void hideControlsNow() {
		this.overlayBar.setVisibility(View.GONE);
		this.controlsBar.setVisibility(View.GONE);
	}

	private void showPlayIcon(View v) {
		Button button = (Button)v;
		Drawable icon = getDrawable(DrawableIds.playIcon);
		button.setBackground(icon);
	}

	private void showPauseIcon(View v) {
		Button button = (Button)v;
		Drawable icon = getDrawable(DrawableIds.pauseIcon);
		button.setBackground(icon);
	}

	private void hideSpinnerAndControls() {
		this.loadingSpinner.setVisibility(View.GONE);
		this.controlsBar.setVisibility(View.GONE);
		this.overlayBar.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// The overlay's visibility stands for whether the controls are showing, so each tap flips
		// both bars.
		if(this.overlayBar.getVisibility() == View.GONE)
			this.showControlsAsync();
		else
			this.hideControlsAsync();
	}

	public void showControlsAsync() {
		runOnUiThread(()->showControlsNow());
	}

	private void showControlsNow() {
		this.overlayBar.setVisibility(View.VISIBLE);
		this.controlsBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		// Set before the player is released so run() stops posting itself again.
		destroyed = true;
		if(player != null) {
			player.stop();
			player.release();
		}
		super.onDestroy();
	}

	public void cancelButton(View v) {
		this.finish();
	}

	public void playButton(View v) {
		// playWhenReady serves as the play/pause state, and the icon then shows the action the
		// next tap will take.
		if (player.getPlayWhenReady()) { // Pause
			player.setPlayWhenReady(false);
			runOnUiThread(() -> showPlayIcon(v));
		} else { // Play
			player.setPlayWhenReady(true);
			runOnUiThread(() -> showPauseIcon(v));
		}
	}

	public void likeButton(View v) {
		if(this.post ==  null)
			return;
		if(this.post.isLiked) {
			// The icon and isLiked change right away, before the DELETE response arrives.
			this.markUnliked();
			TorteTor.deleteRequest("/like/post/" + this.post.postId, null, this, new HttpRequest.ResponseListener() {
				@Override
				public void onSuccess(int code, JSONObject response) { }

				@Override
				public void onFailure(String msg, int code, JSONObject response) {
					// On failure the current like state is flipped back, undoing the change made
					// before the request.
					if(post.isLiked)
						markUnliked();
					else
						markLiked();
				}
			});
		} else {
			this.markLiked();
			TorteTor.postRequest("/like/post/" + this.post.postId, null, null, this, new HttpRequest.ResponseListener() {
				@Override
				public void onSuccess(int code, JSONObject response) { }

				@Override
				public void onFailure(String msg, int code, JSONObject response) {
					if(post.isLiked)
						markUnliked();
					else
						markLiked();
				}
			});
		}
	}

	public void commentButton(View v) {
		Intent intent = new Intent();
		// The whole post is returned, including any like change made here.
		intent.putExtra("post", post);
    	this.setResult(RESULT_OK, intent);
		this.finish();
	}

	public void markLiked() {
		this.post.isLiked = true;
		Drawable icon = getDrawable(DrawableIds.likedIcon);
		Button button = findViewById(ViewIds.likeButton);
		// The icon goes in the left compound drawable slot, and markUnliked uses the same slot for
		// the player-specific unliked icon.
		button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}

	public void markUnliked() {
		this.post.isLiked = false;
		Drawable icon = getDrawable(DrawableIds.unlikedPlayerIcon);
		Button button = findViewById(ViewIds.likeButton);
		button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		seekTracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		seekTracking = false;
		// Seek bar units are seconds, so progress 42 seeks to 42000 ms.
		player.seekTo(seekBar.getProgress() * 1000L);
	}

	@Override
	public void run() {
		if(!seekTracking) {
			// Max and progress are both in whole seconds: a duration of 95500 ms gives a max of
			// 95.
			seekBar.setMax((int)(player.getDuration() / 1000L));
			seekBar.setProgress((int)(player.getCurrentPosition() / 1000L));
			// Progress first goes above 0 at one second of playback, and checking the spinner's
			// visibility makes the hide run only once.
			if(seekBar.getProgress() > 0 && loadingSpinner.getVisibility() != View.GONE)
				runOnUiThread(() -> hideSpinnerAndControls());
		}
		// Reschedules itself every 500 ms until onDestroy sets destroyed.
		if(!destroyed)
			progressHandler.postDelayed(this, 500L);
	}

}
