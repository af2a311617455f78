package resources;

import com.tortetor.vox.R;

/** Views by the names the code reads, each set from R. */
public abstract class ResourceIds {
    public static int btn540p = R.id.btn540p;
    public static int btn720p = R.id.btn720p;
    public static int btn1080p = R.id.btn1080p;
    public static int txtVideoResolutionDescrip = R.id.txtVideoResolutionDescrip;
    public static int muteToggle = R.id.muteToggle;
    public static int volSlider = R.id.volSlider;
}
