/*
 * Stores a SavedStateOwner as a view tag under the id from ViewTagIds.
 */
package app.savedstate;

import android.view.View;

public abstract class ViewTreeOwnersKt {
    public static final void setViewOwner(View view, SavedStateOwner owner) {
        view.setTag(ViewTagIds.viewTagId, owner);
    }
}
