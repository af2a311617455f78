package voxres;

import com.tortetor.vox.R;

/** Views by the names the code reads, each set from R. */
public abstract class ResourceIds {
    public static int tutorialDescription = R.id.tutorialDescription;
    public static int tutorialTitle = R.id.tutorialTitle;
    public static int nextLabel = R.id.nextLabel;
    public static int videoPlayer = R.id.videoPlayer;
    public static int imagePlayer = R.id.imagePlayer;
}
