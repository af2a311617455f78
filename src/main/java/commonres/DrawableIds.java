package commonres;

import com.tortetor.vox.R;

/** Drawables by the names the code reads, each set from R. */
public abstract class DrawableIds {
    public static int video_recorder = R.drawable.video_recorder;
    public static int your_team_materials = R.drawable.your_team_materials;
}
