package com.tortetor.ui;

import app.resources.ids.ViewIds;
import app.resources.ids.LayoutIds;
import app.resources.ids.ColorRes;
import app.account.AccountFragment;
import app.comments.FeedFragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tortetor.community.MapsFragment;
import com.tortetor.community.NotificationsFragment;
import com.tortetor.utils.TorteTor;
import com.tortetor.videolibrary.LibraryFragment;
import com.tortetor.vox.R;

/**
 * The community host: a fragment container above a bottom navigation of tabs (feed, map, library,
 * notifications, account). Screens opened from a tab stack up in the container and go back one by
 * one; picking a tab returns to the tab's own level. The "notifications" and "launchMap" extras
 * open on those tabs; without either (the main screen's Library button) it opens on the library.
 */
public class BottomNavigationActivity extends AppCompatActivity {
    public BottomNavigationView bottomNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityBottomNavigation);
        getWindow().setNavigationBarColor(getColor(ColorRes.navigationBar));

        bottomNavigation = findViewById(ViewIds.bottomNavigation);
        // The menu titles are localisation keys.
        Menu tabs = bottomNavigation.getMenu();
        for (int i = 0; i < tabs.size(); i++) {
            tabs.getItem(i).setTitle(TorteTor.getLocalizedString(this, tabs.getItem(i).getTitle().toString()));
        }
        bottomNavigation.setOnItemSelectedListener(this::onTabSelected);
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateTitle);

        if (getIntent().getBooleanExtra("notifications", false)) {
            bottomNavigation.setSelectedItemId(ViewIds.navigationNotifications);
        } else if (getIntent().getBooleanExtra("launchMap", false)) {
            bottomNavigation.setSelectedItemId(ViewIds.navigationMap);
        } else if (savedInstanceState == null) {
            bottomNavigation.setSelectedItemId(ViewIds.navigationLibrary);
        }
        updateTitle();
    }

    /** Picking a tab (again) leaves the screens opened on top of it and shows the tab's own screen. */
    private boolean onTabSelected(MenuItem item) {
        clearBackStack();
        setTitle(item.getTitle());
        showFragment(tabScreen(item.getItemId()), false, null, false);
        return true;
    }

    private static Fragment tabScreen(int tabId) {
        if (tabId == ViewIds.navigationMap) return new MapsFragment();
        if (tabId == ViewIds.navigationLibrary) return new LibraryFragment();
        if (tabId == ViewIds.navigationNotifications) return new NotificationsFragment();
        if (tabId == ViewIds.navigationAccount) return new AccountFragment();
        return new FeedFragment();
    }

    private void clearBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * The title is that of the screen on top (given when it was opened), else the tab's; the up
     * arrow shows while there is a screen to go back to.
     */
    private void updateTitle() {
        FragmentManager manager = getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        String title = count > 0 ? manager.getBackStackEntryAt(count - 1).getName() : null;
        if (title == null || title.isEmpty()) {
            title = bottomNavigation.getMenu().findItem(bottomNavigation.getSelectedItemId()).getTitle().toString();
        }
        setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(count > 0);
        }
    }

    private FragmentTransaction transaction(boolean animated) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animated) {
            transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out_up, R.anim.slide_in, R.anim.slide_out_up);
        }
        return transaction;
    }

    /**
     * Shows fragment in place of the current one. With addToBackStack, going back returns to the
     * one it replaced; title names it in the action bar (empty keeps the tab's title).
     */
    public void showFragment(Fragment fragment, boolean addToBackStack, String title, boolean animated) {
        FragmentTransaction transaction = transaction(animated);
        transaction.replace(ViewIds.navigationContainer, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(title);
        }
        transaction.commit();
        if (!addToBackStack && title != null && !title.isEmpty()) {
            setTitle(title);
        }
    }

    /**
     * Puts fragment on top of the current one, which stays as it is (hidden) until going back
     * uncovers it again.
     */
    public void pushFragment(Fragment fragment, boolean addToBackStack, String title, boolean animated) {
        FragmentTransaction transaction = transaction(animated);
        Fragment current = getSupportFragmentManager().findFragmentById(ViewIds.navigationContainer);
        if (current != null) {
            transaction.hide(current);
        }
        transaction.add(ViewIds.navigationContainer, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(title);
        }
        transaction.commit();
        if (!addToBackStack && title != null && !title.isEmpty()) {
            setTitle(title);
        }
    }

    /** One screen back; from a tab's own level, back to the main screen. */
    public void navigateBack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            finish();
        }
    }

    /** Back to the first tab, at its own level. */
    public void navigateHome() {
        clearBackStack();
        bottomNavigation.setVisibility(View.VISIBLE);
        bottomNavigation.setSelectedItemId(ViewIds.navigationFeed);
    }

    /** The menu button of a full-screen tab (the map hides the navigation) shows or hides the tabs. */
    public void openMenu() {
        bottomNavigation.setVisibility(bottomNavigation.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** Leaves the screens opened on top and shows the tabs, so another tab (such as the account) can be picked. */
    public void openNavigation() {
        clearBackStack();
        bottomNavigation.setVisibility(View.VISIBLE);
    }

    /** Rebuilds the shown fragment's view, which loads its content again. */
    public void refreshContent() {
        runOnUiThread(() -> {
            Fragment current = getSupportFragmentManager().findFragmentById(ViewIds.navigationContainer);
            if (current == null) {
                return;
            }
            getSupportFragmentManager().beginTransaction().detach(current).commitNow();
            getSupportFragmentManager().beginTransaction().attach(current).commitNow();
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        navigateBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }
}
