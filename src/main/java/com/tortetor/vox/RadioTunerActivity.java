/*
 * Hosts a track list backed by a TrackAdapter and five seek bars, each setting one adapter
 * parameter. Each setup method finds its bar on the first call and pushes a starting value for
 * some parameters. It then attaches a listener that acts only when the finger lifts, turning
 * progress over max into a 0 to 1 fraction. onCreate must create the adapter and set the layout
 * before the setups, which use both, and onDestroy releases the adapter.
 */
package com.tortetor.vox;

import voxresources.ResourceIds;
import voxresources.LayoutIds;

import android.app.Activity;
import android.os.Bundle;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

public class RadioTunerActivity extends Activity
{
	TrackAdapter adapter = null;
	final float highRange = 1.2f;
	final float lowRange = 0.8f;
	final float highLimit = 1.1f;
	final float lowLimit = 0.6f;
	float frequency = 0.0f;
	SeekBar frequencyBar = null;
	float pitch = 0.0f;
	SeekBar pitchBar = null;
	float gain = 1.0f;
	SeekBar gainBar = null;
	float tone = 0.0f;
	SeekBar toneBar = null;
	float volume = 1.0f;
	SeekBar volumeBar = null;
	
	public void setupFrequency()
	{
		if ( frequencyBar == null )
		{
			this.frequencyBar = this.findViewById(ResourceIds.frequencySeekBar);
		}
		
		// Sends the current frequency, 0 on the first call, before the listener is attached.
		this.adapter.setFrequency(this.frequency);
		this.frequencyBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
				}
				
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					// The float cast keeps the division fractional: progress 30 of max 100 gives
					// 0.3, not 0.
					RadioTunerActivity.this.frequency = (float)seekBar.getProgress() / seekBar.getMax();
					adapter.setFrequency(RadioTunerActivity.this.frequency);
				}
			}
		);
	}
	/**
	 * Pitch and tone push no starting value; the adapter keeps its own until the first release.
	 */
	public void setupPitch()
	{
		if ( pitchBar == null )
		{
			pitchBar = this.findViewById(ResourceIds.pitchSeekBar);
		}
		
		pitchBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
				}
				
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					RadioTunerActivity.this.pitch = (float)seekBar.getProgress() / seekBar.getMax();
					adapter.setPitch(RadioTunerActivity.this.pitch);
				}
			}
		);
	}
	public void setupGain()
	{
		if ( gainBar == null )
		{
			gainBar = this.findViewById(ResourceIds.gainSeekBar);
			// Starts the bar at its midpoint, only on the first call: a max of 100 gives 50.
			gainBar.setProgress((int)(gainBar.getMax() * 0.5f));
		}
		
		this.adapter.setGain(1.0f);
		gainBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
				}
				
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					RadioTunerActivity.this.gain = (float)seekBar.getProgress() / seekBar.getMax();
					// Maps the fraction onto 0.6 to 1.1: an empty bar gives 0.6 and a full bar
					// gives 1.1, the bounds held in lowLimit and highLimit.
					RadioTunerActivity.this.gain = RadioTunerActivity.this.gain * 0.5f + 0.6f;
					RadioTunerActivity.this.adapter.setGain(RadioTunerActivity.this.gain);
				}
			}
		);
	}
	
	public void setupTone()
	{
		if ( toneBar == null )
		{
			toneBar = this.findViewById(ResourceIds.toneSeekBar);
		}
		
		toneBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
				}
				
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					RadioTunerActivity.this.tone = (float)seekBar.getProgress() / seekBar.getMax();
					adapter.setTone(RadioTunerActivity.this.tone);
				}
			}
		);
	}
	
	public void setupVolume()
	{
		if ( volumeBar == null )
		{
			volumeBar = this.findViewById(ResourceIds.volumeSeekBar);
			volumeBar.setProgress((int)(volumeBar.getMax() * 0.5f));
		}
		
		this.adapter.setVolume(1.0f);
		volumeBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
				}
				
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					RadioTunerActivity.this.volume = (float)seekBar.getProgress() / seekBar.getMax();
					// Maps the fraction onto 0.8 to 1.2: an empty bar gives 0.8 and a full bar
					// gives about 1.2, the values in lowRange and highRange.
					RadioTunerActivity.this.volume = RadioTunerActivity.this.volume * 0.40000004f + 0.8f;
					RadioTunerActivity.this.adapter.setVolume(RadioTunerActivity.this.volume);
				}
			}
		);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // The adapter exists before any setup method runs, since each one calls into it; the
        // layout must be set before they look up their bars.
        this.adapter = new TrackAdapter(this);
        this.setContentView(LayoutIds.radioTunerActivity);
        RecyclerView trackRecyclerView = this.findViewById(ResourceIds.trackRecyclerView);
		trackRecyclerView.setAdapter(this.adapter);
		this.setupVolume();
		this.setupGain();
		this.setupFrequency();
		this.setupPitch();
		this.setupTone();
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		this.adapter.release();
	}
}
