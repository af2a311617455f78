package com.tortetor.vox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortetor.utils.TorteTor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The radio tuner's tracks: one row per slider of the tuner, in the sliders' order (frequency,
 * pitch, gain, tone, volume), each with its name, the value the tuner last sent for it and a level
 * bar of that value within the slider's range. Each setter is the one the matching slider calls.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {
    /** One track: its name's localisation key, its value and the range the value moves in. */
    static final class Track {
        final String nameKey;
        final float min;
        final float max;
        float value;

        Track(String nameKey, float min, float max, float value) {
            this.nameKey = nameKey;
            this.min = min;
            this.max = max;
            this.value = value;
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView value;
        final ProgressBar level;

        TrackHolder(View row) {
            super(row);
            name = row.findViewById(R.id.trackName);
            value = row.findViewById(R.id.trackValue);
            level = row.findViewById(R.id.trackLevel);
        }
    }

    private static final int FREQUENCY = 0;
    private static final int PITCH = 1;
    private static final int GAIN = 2;
    private static final int TONE = 3;
    private static final int VOLUME = 4;

    private Context context;
    private final List<Track> tracks = new ArrayList<>(Arrays.asList(
            new Track("Frequency", 0f, 1f, 0f),
            new Track("Pitch", 0f, 1f, 0f),
            // The tuner maps its gain slider onto 0.6..1.1 and its volume slider onto 0.8..1.2.
            new Track("Gain", 0.6f, 1.1f, 1f),
            new Track("Tone", 0f, 1f, 0f),
            new Track("Volume", 0.8f, 1.2f, 1f)));

    public TrackAdapter(Context context) {
        this.context = context;
    }

    /** The frequency slider's value, 0..1. */
    public void setFrequency(float value) {
        set(FREQUENCY, value);
    }

    /** The pitch slider's value, 0..1. */
    public void setPitch(float value) {
        set(PITCH, value);
    }

    /** The gain slider's value, 0.6..1.1. */
    public void setGain(float value) {
        set(GAIN, value);
    }

    /** The tone slider's value, 0..1. */
    public void setTone(float value) {
        set(TONE, value);
    }

    /** The volume slider's value, 0.8..1.2. */
    public void setVolume(float value) {
        set(VOLUME, value);
    }

    private void set(int index, float value) {
        if (index >= tracks.size()) return;
        tracks.get(index).value = value;
        notifyItemChanged(index);
    }

    /** Drops the rows and the screen's context; the tuner calls it when it is destroyed. */
    public void release() {
        int count = tracks.size();
        tracks.clear();
        context = null;
        notifyItemRangeRemoved(0, count);
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        Track track = tracks.get(position);
        Context names = context != null ? context : holder.itemView.getContext();
        holder.name.setText(TorteTor.getLocalizedString(names, track.nameKey));
        holder.value.setText(String.format(Locale.US, "%.2f", track.value));
        float fraction = (track.value - track.min) / (track.max - track.min);
        holder.level.setProgress(Math.round(Math.max(0f, Math.min(1f, fraction)) * holder.level.getMax()));
    }
}
