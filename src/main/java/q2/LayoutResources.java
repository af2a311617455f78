package q2;

import com.tortetor.vox.R;

/** Layout resources by the names the sign-up screen reads, each set from R. */
public abstract class LayoutResources {
    public static int activity_create_account = R.layout.activity_create_account;
}
