/*
 * A floating menu made of a column of option buttons, whose last child is the open/close button,
 * and a list of app rows that starts other packages. The flags open, expanded, locked and compact
 * are changed by openMenu, close, expand, collapse, setLocked and setCompact, and each change ends
 * in updateViews, which recomputes visibility, icons, labels and the column's alpha. The
 * constructor's setup inflates the layout and app rows and must finish before anything else runs,
 * since every other method uses mainLayout or appList. setMenuButtons feeds option buttons through
 * rebuildButtons, and the host activity's shader is switched whenever the menu opens, expands or
 * closes.
 */
package com.tortetor.ui;

import app.resources.ids.DrawableIds;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import app.language.Language;
import app.language.LanguageAdapter;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortetor.utils.AppInstallerActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.BaseTipActivity;

import java.util.ArrayList;

public class GTMenu extends LinearLayout implements View.OnClickListener {
    /**
     * Row i holds sortedApps entry i; setup inserts the rows ahead of the children the layout
     * itself brings.
     */
    LinearLayout appList;
    /**
     * Child i mirrors menuButtons entry i, and the last child is the open/close button, which
     * rebuildButtons never removes.
     */
    LinearLayout mainLayout;
    /**
     * One switchable app: key is compared with TorteTor.appVariant, packageName becomes its row's
     * tag, iconRes its button image and title its row text.
     */
    public static class MenuApp {
        public final String title;
        public final String key;
        public final int iconRes;
        public final String packageName;
        MenuApp(String title, String key, String packageName, int iconRes) {
            this.title = title;
            this.key = key;
            this.iconRes = iconRes;
            this.packageName = packageName;
        }
    }
    /**
     * Declaration order sets the order of the rows after the current app; onClick picks its launch
     * package from the button id, not from this table.
     */
    public final static MenuApp[] APPS = new MenuApp[] {
            new MenuApp("TorteTor Original", "original", "example.tortetor", DrawableIds.originalAppIcon),
            new MenuApp("TorteTor SLS", "sls", "example.ghosttubesls", DrawableIds.slsAppIcon),
            new MenuApp("TorteTor VOX", "vox", "com.tortetor.vox", DrawableIds.voxAppIcon),
            new MenuApp("TorteTor SEER", "seer", "com.tortetor.seer", DrawableIds.seerAppIcon),
    };
    /**
     * APPS reordered by setup with the entry matching the current variant first; if none matches,
     * it keeps APPS order.
     */
    final ArrayList<MenuApp> sortedApps = new ArrayList<>();
    /**
     * Recounted by setMenuButtons; at zero updateViews hides the open/close button, as only pinned
     * buttons depend on the open state.
     */
    public int pinnedCount = 0;

    /**
     * One option button: pinned buttons show only while the menu is open, visibleWhenLocked keeps
     * a button while locked, and hiddenWhenCompact buttons show only in compact mode; updateViews
     * checks compact first, then locked, then pinned.
     */
    public static class MenuButton {
        public final String label;
        public final int viewId;
        public final int iconOn;
        public final int iconOff;
        final boolean pinned, visibleWhenLocked, hiddenWhenCompact;
        /**
         * dirty asks the next updateViews to swap the icon to match toggled; updateViews clears it
         * after the swap.
         */
        boolean toggled, dirty = false;
        final View.OnClickListener clickListener;

        /**
         * Header entries inflate the header layout, which holds the language icon that updateViews
         * sets.
         */
        final boolean header;

        /**
         * Builds a non-header button; the other constructor takes the header flag.
         */
        public MenuButton(String label, int viewId, int iconOn, int iconOff, boolean pinned, boolean visibleWhenLocked, boolean hiddenWhenCompact, boolean toggled, View.OnClickListener onClickListener) {
            this.label = label;
            this.iconOn = iconOn;
            this.iconOff = iconOff;
            this.pinned = pinned;
            this.visibleWhenLocked = visibleWhenLocked;
            this.hiddenWhenCompact = hiddenWhenCompact;
            this.toggled = toggled;
            this.clickListener = onClickListener;
            this.header = false;
            this.viewId = viewId;
        }
        public MenuButton(String label, int viewId, int iconOn, int iconOff, boolean pinned, boolean visibleWhenLocked, boolean hiddenWhenCompact, boolean isHeader, boolean toggled, View.OnClickListener onClickListener) {
            this.label = label;
            this.iconOn = iconOn;
            this.iconOff = iconOff;
            this.pinned = pinned;
            this.visibleWhenLocked = visibleWhenLocked;
            this.hiddenWhenCompact = hiddenWhenCompact;
            this.toggled = toggled;
            this.clickListener = onClickListener;
            header = isHeader;
            this.viewId = viewId;
        }
    }
    final ArrayList<MenuButton> menuButtons = new ArrayList<>();

    /**
     * Shown in the header once languageChanged is set; starts as the first entry of
     * LanguageAdapter.languages.
     */
    Language language = LanguageAdapter.languages[ 0 ];
    boolean languageChanged = false;
    boolean locked = false;
    boolean compact = false;
    boolean open = false;
    boolean expanded = false;

    public GTMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup(context);
    }


    /**
     * Does nothing unless open; the last two lines put the menu drawable back in place of the
     * transparent color openMenu set.
     */
    public void close() {
        if (!this.open) {
            return;
        }

        this.open = false;
        updateViews();
        notifyActivity(false);
        mainLayout.setBackground(null);
        mainLayout.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.menuBackground));
    }

    /**
     * Only ever closes and collapses; it never opens anything, and with both flags false it does
     * nothing.
     */
    public void toggle() {
        if (open) {
            close();
        }
        if (expanded) {
            collapse();
        }
    }

    /**
     * Walks the ContextWrapper chain to the first Activity; a failed cast to BaseTipActivity
     * yields null, as does a chain with no Activity.
     */
    public BaseTipActivity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                try {
                    return (BaseTipActivity) context;
                } catch (Exception e) {
                    return null;
                }
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Removes every child except the last, the open/close button, then inserts one inflated view
     * per entry at index i so the order matches menuButtons and the toggle stays last.
     */
    public void rebuildButtons() {
        while (mainLayout.getChildCount() > 1) {
            mainLayout.removeViewAt(0);
        }
        for (int i = 0; i < menuButtons.size(); i++) {
            if (menuButtons.get(i).header) {
                final View newView = LayoutInflater.from(getContext()).inflate(LayoutIds.menuHeaderButton, mainLayout, false);
                newView.findViewById(ViewIds.menuButtonIcon).setOnClickListener(menuButtons.get(i).clickListener);
                // Giving the icon the button's viewId lets updateViews find it again by that id; a
                // header gets only the icon listener, with no label.
                newView.findViewById(ViewIds.menuButtonIcon).setId(menuButtons.get(i).viewId);
                mainLayout.addView(newView, i);
            } else {
                final View newView = LayoutInflater.from(getContext()).inflate(LayoutIds.menuButton, mainLayout, false);
                // Labels start hidden; updateViews shows them only while open in portrait.
                newView.findViewById(ViewIds.menuButtonLabel).setVisibility(GONE);
                ((TextView) newView.findViewById(ViewIds.menuButtonLabel)).setText(menuButtons.get(i).label);
                newView.findViewById(ViewIds.menuButtonLabel).setOnClickListener(menuButtons.get(i).clickListener);
                ((ImageButton) newView.findViewById(ViewIds.menuButtonIcon)).setImageDrawable(ContextCompat.getDrawable(getContext(), menuButtons.get(i).toggled ? menuButtons.get(i).iconOn : menuButtons.get(i).iconOff));
                newView.findViewById(ViewIds.menuButtonIcon).setOnClickListener(menuButtons.get(i).clickListener);
                newView.findViewById(ViewIds.menuButtonIcon).setId(menuButtons.get(i).viewId);
                mainLayout.addView(newView, i);
            }
        }
        updateViews();
    }

    @Override
    public void onClick(View view) {
        // Checks run in order: the open/close button, the collapse button, the first row's button,
        // the current variant's own button, and otherwise a launch of another package.
        if (view.getId() == ViewIds.menuToggleButton) {
            if (open) {
                close();
            }
            else {
                openMenu();
            }
            return;
        }
        if (view.getId() == ViewIds.collapseButton) {
            collapse();
            return;
        }
        if (appList.getChildAt(0).findViewById(ViewIds.appButton) == view) {
            expand();
            return;
        }
        // Tapping the current app's own button expands the list instead of relaunching the app.
        if ((view.getId() == ViewIds.originalAppButton && TorteTor.appVariant.equals("original")) ||
            (view.getId() == ViewIds.slsAppButton && TorteTor.appVariant.equals("sls")) ||
            (view.getId() == ViewIds.voxAppButton && TorteTor.appVariant.equals("vox")) ||
            (view.getId() == ViewIds.seerAppButton && TorteTor.appVariant.equals("seer"))) {
            expand();
            return;
        }
        // Any other app button collapses the list and starts that package; an id matching none of
        // the three checks keeps the first package name.
        collapse();
        String packageName = "example.tortetor";
        if (view.getId() == ViewIds.slsAppButton) {
            packageName = "example.ghosttubesls";
        }
        if (view.getId() == ViewIds.voxAppButton) {
            packageName = "com.tortetor.vox";
        }
        if (view.getId() == ViewIds.seerAppButton) {
            packageName = "com.tortetor.seer";
        }
        // Any exception from the lookup or the start sends the package name to
        // AppInstallerActivity in the "app" extra instead.
        try {
            Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
            getContext().startActivity(launchIntent);
        }
        catch (Exception ex) {
            // app not installed, offer to install it
            Intent intent = new Intent(getContext(), AppInstallerActivity.class);
            intent.putExtra("app", packageName);
            getContext().startActivity(intent);
        }
    }

    /**
     * True while either the option column is open or the app list is expanded.
     */
    public boolean isOpen() {
        return this.open || this.expanded;
    }

    /**
     * A second call collapses, so expand acts as a toggle, and while locked it does nothing;
     * otherwise it closes the column, shows every row with its title plus the expanded list view,
     * and hides the column until collapse.
     */
    public void expand() {
        if (expanded) {
            collapse();
            return;
        }
        if (locked) {
            return;
        }
        close();
        expanded = true;
        for (int i = 0; i < sortedApps.size(); i++) {
            appList.getChildAt(i).findViewById(ViewIds.appTitle).setVisibility(View.VISIBLE);
            appList.getChildAt(i).setVisibility(View.VISIBLE);
        }
        appList.findViewById(ViewIds.expandedAppListView).setVisibility(VISIBLE);
        mainLayout.setVisibility(View.GONE);
        notifyActivity(true);
    }

    /**
     * Hides all titles and every row but the first, which setup filled with the current app, then
     * restores the column; it runs even when not expanded, which lets openMenu use it as a reset.
     */
    public void collapse() {
        expanded = false;
        for (int i = 0; i < sortedApps.size(); i++) {
            View row = appList.getChildAt(i);
            row.findViewById(ViewIds.appTitle).setVisibility(View.GONE);
            if (i > 0) {
                row.setVisibility(View.GONE);
            }
        }
        appList.findViewById(ViewIds.expandedAppListView).setVisibility(View.GONE);
        notifyActivity(false);
        mainLayout.setVisibility(View.VISIBLE);
        updateViews();
    }

    /**
     * Collapses the app list first so only one panel is showing; close later undoes the
     * transparent background.
     */
    public void openMenu() {
        if (open) {
            return;
        }
        collapse();
        open = true;
        updateViews();
        notifyActivity(true);
        mainLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * languageChanged makes the next updateViews set the header's language icon.
     */
    public void setLanguage(Language language) {
        this.language = language;
        this.languageChanged = true;
        updateViews();
    }

    /**
     * Copies the entries into this list, so later adds or removals on the caller's list are not
     * seen, and recounts pinned buttons before rebuilding.
     */
    public void setMenuButtons(ArrayList<MenuButton> menuButtons) {
        this.menuButtons.clear();
        this.menuButtons.addAll(menuButtons);
        this.pinnedCount = 0;
        for (int i = 0; i < this.menuButtons.size(); i++) {
            if (this.menuButtons.get(i).pinned) {
                this.pinnedCount++;
            }
        }
        rebuildButtons();
    }

    /**
     * Order matters: the app rows are built before mainLayout is looked up, and mainLayout must be
     * set before rebuildButtons runs.
     */
    public void setup(Context context) {
        inflate(context, LayoutIds.gtMenu, this);

        appList = findViewById(ViewIds.appList);
        // Drops the layout's first appList child before rows are inserted from index 0.
        appList.removeViewAt(0);

        // the current app comes first, the others follow
        sortedApps.clear();
        for (final MenuApp app : APPS) {
            if (app.key.equals(TorteTor.appVariant)) {
                sortedApps.add(app);
            }
        }
        for (final MenuApp app : APPS) {
            if (!app.key.equals(TorteTor.appVariant)) {
                sortedApps.add(app);
            }
        }

        for (int i = 0; i < sortedApps.size(); i++) {
            View row = LayoutInflater.from(context).inflate(LayoutIds.menuAppRow, appList, false);
            row.setTag(sortedApps.get(i).packageName);
            ((TextView) row.findViewById(ViewIds.appTitle)).setText(sortedApps.get(i).title);
            row.findViewById(ViewIds.appTitle).setVisibility(View.GONE);
            ((ImageButton) row.findViewById(ViewIds.appButton)).setImageDrawable(ContextCompat.getDrawable(getContext(), sortedApps.get(i).iconRes));
            final View appButton = row.findViewById(ViewIds.appButton);
            appButton.setOnClickListener(this);
            // Each button gets an id per key so onClick can tell them apart; any key other than
            // the three listed gets the original app's id.
            switch (sortedApps.get(i).key) {
                case "sls":
                    row.findViewById(ViewIds.appButton).setId(ViewIds.slsAppButton);
                    break;
                case "vox":
                    row.findViewById(ViewIds.appButton).setId(ViewIds.voxAppButton);
                    break;
                case "seer":
                    row.findViewById(ViewIds.appButton).setId(ViewIds.seerAppButton);
                    break;
                default:
                    row.findViewById(ViewIds.appButton).setId(ViewIds.originalAppButton);
                    break;
            }
            // Title taps are routed to onClick with the row's button, so they act the same as
            // tapping the button.
            row.findViewById(ViewIds.appTitle).setOnClickListener(view -> onClick(appButton));
            appList.addView(row, i);
            // Only the current variant's row starts visible; if no key matches, every row starts
            // hidden.
            if (!sortedApps.get(i).key.equals(TorteTor.appVariant)) {
                row.setVisibility(View.GONE);
            }
        }
        appList.findViewById(ViewIds.expandedAppListView).setVisibility(GONE);
        appList.findViewById(ViewIds.collapseButton).setOnClickListener(this);

        mainLayout = findViewById(ViewIds.menuLayout);
        rebuildButtons();
        mainLayout.findViewById(ViewIds.menuToggleButton).setOnClickListener(this);
    }

    /**
     * Makes the column invisible when updateViews counts no visible button.
     */
    private void updateAlpha(int buttonCount) {
        mainLayout.setAlpha(buttonCount > 0 ? 1f : 0f);
    }
    public void updateViews() {
        // update menu buttons base on current options
        int buttonCount = this.menuButtons.size() + 1; // +1 for the open/close button
        // The first matching rule wins: compact-hidden buttons show only when compact, locked
        // hides those not visibleWhenLocked, unpinned ones show when unlocked, pinned ones follow
        // open, and the rest (locked, visibleWhenLocked, unpinned) show; each hidden button lowers
        // buttonCount by one.
        for (int i = 0; i < this.menuButtons.size(); i++) {
            MenuButton button = this.menuButtons.get(i);
            if (button.hiddenWhenCompact && compact) {
                this.mainLayout.getChildAt(i).setVisibility(View.VISIBLE);
            } else if (button.hiddenWhenCompact && !compact) {
                this.mainLayout.getChildAt(i).setVisibility(View.GONE);
                buttonCount--;
            } else if (!button.visibleWhenLocked && this.locked) {
                this.mainLayout.getChildAt(i).setVisibility(View.GONE);
                buttonCount--;
            } else if (!button.pinned && !this.locked) {
                this.mainLayout.getChildAt(i).setVisibility(View.VISIBLE);
            } else if (button.pinned && !this.open) {
                this.mainLayout.getChildAt(i).setVisibility(View.GONE);
                buttonCount--;
            } else if (button.pinned && this.open) {
                this.mainLayout.getChildAt(i).setVisibility(View.VISIBLE);
            } else {
                this.mainLayout.getChildAt(i).setVisibility(View.VISIBLE);
            }

            // languageChanged is cleared at the first header, so only that header's icon is
            // refreshed.
            if (this.menuButtons.get(i).header && languageChanged) {
                this.mainLayout.getChildAt(i).findViewById(ViewIds.languageIcon).setBackground(ContextCompat.getDrawable(getContext(), language.getIconRes()));
                this.languageChanged = false;
            }
            // In a pass where the icon is swapped, the label visibility is left as it was;
            // otherwise labels show only while open in portrait.
            if (this.menuButtons.get(i).dirty) {
                ((ImageButton) this.mainLayout.getChildAt(i).findViewById(this.menuButtons.get(i).viewId)).setImageDrawable(ContextCompat.getDrawable(getContext(), this.menuButtons.get(i).toggled ? this.menuButtons.get(i).iconOn : this.menuButtons.get(i).iconOff));
                this.menuButtons.get(i).dirty = false;
            }
            else if (this.open && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.mainLayout.getChildAt(i).findViewById(ViewIds.menuButtonLabel).setVisibility(VISIBLE);
            } else {
                this.mainLayout.getChildAt(i).findViewById(ViewIds.menuButtonLabel).setVisibility(GONE);
            }
        }
        // Example: three plain unpinned buttons, unlocked and closed: buttonCount starts at 4,
        // none is hidden, and with pinnedCount 0 the toggle hides, leaving 3 and alpha 1; with no
        // buttons it reaches 0 and the column turns invisible.
        if (this.locked) {
            // hide last child (open/close button)
            this.mainLayout.getChildAt(this.mainLayout.getChildCount() - 1).setVisibility(GONE);
            buttonCount--;
        } else {
            this.mainLayout.getChildAt(this.mainLayout.getChildCount() - 1).setVisibility(pinnedCount > 0 ? VISIBLE : GONE);
            if (pinnedCount == 0) {
                buttonCount--;
            }
        }

        ((ImageButton) this.mainLayout.findViewById(ViewIds.menuToggleButton)).setImageDrawable(ContextCompat.getDrawable(getContext(), this.open ? DrawableIds.menuCloseIcon : DrawableIds.menuOpenIcon));
        // The current app's title beside the first row follows the same open-in-portrait rule as
        // the labels.
        if (this.open && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            appList.getChildAt(0).findViewById(ViewIds.appTitle).setVisibility(View.VISIBLE);
        } else {
            appList.getChildAt(0).findViewById(ViewIds.appTitle).setVisibility(View.GONE);
        }

        // Copied into a final local for the lambda, which posts the alpha change to the host
        // activity's UI thread.
        final int visibleCount = buttonCount;
        getActivity().runOnUiThread(() -> updateAlpha(visibleCount));
    }

    /**
     * Flips toggled and marks the button dirty, then posts updateViews on the given activity so
     * the icon swap runs on its UI thread.
     */
    public void toggleButton(int buttonIndex, Activity activity) {
        this.menuButtons.get(buttonIndex).toggled = !this.menuButtons.get(buttonIndex).toggled;
        this.menuButtons.get(buttonIndex).dirty = true;
        activity.runOnUiThread(this::updateViews);
    }
    /**
     * Stores the flag and posts updateViews through the host activity.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
        getActivity().runOnUiThread(this::updateViews);
    }
    /**
     * Stores the flag and posts updateViews through the host activity.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        getActivity().runOnUiThread(this::updateViews);
    }

    /**
     * Passes the shader flag to the host activity; without a BaseTipActivity host it returns
     * without effect.
     */
    public void notifyActivity(boolean shaderVisible) {
        BaseTipActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.setShader(shaderVisible);
    }
}
