/*
 * Each field is a static int that is not final, copied from its generated R id when the class
 * loads. The ids cover a data-limit setting, a title, message, progress bar and two buttons, and a
 * tuner with seek bars and a track list.
 */
package voxresources;

import com.tortetor.vox.R;

/** Views by the names the code reads, each set from R. */
public abstract class ResourceIds {
    public static int dataLimitLabel = R.id.dataLimitLabel;
    public static int dataLimitSeekBar = R.id.dataLimitSeekBar;
    public static int titleLabel = R.id.titleLabel;
    public static int messageLabel = R.id.messageLabel;
    public static int progressBar = R.id.progressBar;
    public static int secondaryButton = R.id.secondaryButton;
    public static int primaryButton = R.id.primaryButton;
    public static int optionsView = R.id.optionsView;
    public static int frequencySeekBar = R.id.frequencySeekBar;
    public static int pitchSeekBar = R.id.pitchSeekBar;
    public static int gainSeekBar = R.id.gainSeekBar;
    public static int toneSeekBar = R.id.toneSeekBar;
    public static int volumeSeekBar = R.id.volumeSeekBar;
    public static int trackRecyclerView = R.id.trackRecyclerView;
}
