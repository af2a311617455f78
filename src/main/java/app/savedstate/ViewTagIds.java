package app.savedstate;

/**
 * Object that is used as a directory of ids of View tags
 */
public abstract class ViewTagIds {
    public static int viewTagId = R.id.view_tag_saved_state_registry_owner;
}
