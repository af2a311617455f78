package voxresources;

import com.tortetor.vox.R;

/** Layouts by the names the code reads, each set from R. */
public abstract class LayoutIds {
    public static int internetWarningActivity = R.layout.internet_warning_activity;
    public static int radioTunerActivity = R.layout.radio_tuner_activity;
}
