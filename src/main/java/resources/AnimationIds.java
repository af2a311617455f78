package resources;

import com.tortetor.vox.R;

/** Animations by the names the code reads, each set from R. */
public abstract class AnimationIds {
    public static int transition = R.anim.transition;
}
