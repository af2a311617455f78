/*
 * Shows the user's feed as one RecyclerView list: a search row, a locations row, pages of posts
 * with native ads mixed in, and loading, end, error or account-locked rows. FeedAdapter keeps the
 * feed state, and buildItems turns it into FeedItem rows whose type picks the layout in
 * onCreateViewHolder and the binding in bindItem. loadNextPage fetches /me/feed/page/<n>, batches
 * a request for posts not yet cached and sometimes asks the AdLoader for an ad, which returns
 * through onNativeAdLoaded, cacheAd and insertAd. Every state change ends in scheduleRefresh, and
 * pull-to-refresh clears the state through reload.
 */
package app.comments;

import app.resources.ids.DrawableIds;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import app.stats.AppStatsTracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.network.HttpRequest;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import com.tortetor.authentication.LoginActivity;
import com.tortetor.community.AdView;
import com.tortetor.community.FeatureView;
import com.tortetor.community.MapsFragment;
import com.tortetor.community.PostView;
import com.tortetor.community.SearchFragment;
import com.tortetor.community.ShareExperienceActivity;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;
import com.google.android.gms.ads.nativead.NativeAd;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.ads.nativead.NativeAdOptions;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.activity.result.contract.ActivityResultContracts;

public class FeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private FeedAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Built in onCreateView. loadNextPage checks it for null before asking for an ad.
     */
    private AdLoader adLoader = null;
    /**
     * Running count of non-deleted posts from pages with at least 6 of them. When it passes 15, an
     * ad is requested and the count drops back to 0. Starting at 7 means the first page with 9 or
     * more such posts already triggers an ad, since 7 + 9 = 16.
     */
    int adCounter = 7;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Handed to each PostView. Its results come back to handleCommentResult.
     */
    ActivityResultLauncher<Intent> mediaPostLauncher;
    /**
     * Launches the share screen. Its results come back to handlePostResult.
     */
    ActivityResultLauncher<Intent> shareLauncher;

    /**
     * Row type codes used throughout: 0 error, 1 loading, 2 search, 3 locations buttons, 4 header,
     * 5 feature, 6 button, 7 post, 8 trailing empty row, 9 ad, 10 account locked, 11 end of feed.
     */
    private class FeedAdapter extends RecyclerView.Adapter {

        private class FeedItem {

            /**
             * section tells rows of the same type apart in bindItem. For example, a type 6 button
             * gets the SeeMoreResults label under Locations and ShareExperience under Posts.
             */
            final String section;
            final int type;
            /**
             * Index into postIds for type 7 and 9 rows, and into locationIds for type 5 rows.
             * Other rows carry 0.
             */
            final int position;

            public FeedItem(int position, String section, int type) {
                this.position = position;
                this.section = section;
                this.type = type;
            }
        }

        private class FeedViewHolder extends RecyclerView.ViewHolder {

            public ImageButton primaryButton;
            public ImageButton secondaryButton;
            public View clickTarget;
            public TextView titleView;
            public TextView subtitleView;
            public ProgressBar progressBar;
            public ImageView imageView;
            public FeatureView featureView;
            public PostView postView;
            public EditText searchInput;
            public AdView adView;

            /**
             * Looks up only the views its row type uses, and the other fields stay null. bindItem
             * must therefore touch only the fields that belong to the row's type.
             */
            public FeedViewHolder(View view, int viewType) {
                super(view);
                if (viewType == 4) {
                    titleView = view.findViewById(ViewIds.title);
                    primaryButton = view.findViewById(ViewIds.headerButton);
                }
                if (viewType == 0 || viewType == 10 || viewType == 11) {
                    titleView = view.findViewById(ViewIds.title);
                    subtitleView = view.findViewById(ViewIds.message);
                    imageView = view.findViewById(ViewIds.icon);
                }
                if (viewType == 1) {
                    progressBar = view.findViewById(ViewIds.progress);
                }
                if (viewType == 6) {
                    titleView = view.findViewById(ViewIds.buttonLabel);
                    imageView = view.findViewById(ViewIds.buttonIcon);
                    clickTarget = view.findViewById(ViewIds.buttonContainer);
                }
                if (viewType == 7) {
                    postView = view.findViewById(ViewIds.postView);
                }
                if (viewType == 9) {
                    adView = view.findViewById(ViewIds.adView);
                }
                if (viewType == 5) {
                    featureView = view.findViewById(ViewIds.featureView);
                }
                if (viewType == 3) {
                    primaryButton = view.findViewById(ViewIds.starredButton);
                    secondaryButton = view.findViewById(ViewIds.nearbyButton);
                    imageView = view.findViewById(ViewIds.mapImage);
                }
                // The search field acts only as a button here: it cannot take focus and the search
                // button is hidden. Focus moves to swipeRefresh, so swipeRefresh must already be
                // set when a search row is created.
                if (viewType == 2) {
                    clickTarget = view;
                    searchInput = view.findViewById(ViewIds.searchField);
                    primaryButton = view.findViewById(ViewIds.searchButton);
                    primaryButton.setVisibility(View.GONE);
                    searchInput.setHint(TorteTor.getLocalizedString(getContext(), "FindHauntedLocationsAndMore"));
                    searchInput.setFocusable(false);
                    searchInput.clearFocus();
                    swipeRefresh.requestFocus();
                    // Either a tap or a focus gain opens SearchFragment.
                    searchInput.setOnClickListener(FeedViewHolder.this::onSearchClick);
                    searchInput.setOnFocusChangeListener(FeedViewHolder.this::onSearchFocusChange);
                }
            }

            private void onSearchClick(View view) {
                openSearch();
            }

            /**
             * Focus is cleared before search opens, so the field does not keep focus and fire
             * again.
             */
            private void onSearchFocusChange(View view, boolean hasFocus) {
                if (hasFocus && view.isFocused()) {
                    view.clearFocus();
                    openSearch();
                }
            }
        }

        /**
         * Set while a feed page or its missing posts are being fetched. It blocks further page
         * requests and adds the loading row.
         */
        public boolean isLoading = false;
        /**
         * Id of the next page to request. "0" is the first page, and null means there are no more
         * pages, which shows the end row and stops paging.
         */
        public String nextPage = "0";
        /**
         * reload removes feedPath + "/page/0" from the cache, which is the same path loadNextPage
         * requests for the first page.
         */
        public final String feedPath = "/me/feed";
        /**
         * Native ads keyed by response id. postIds refer to them as "AD:" plus that id.
         */
        final Map<String, NativeAd> adCache = new HashMap<>();
        final ArrayList<FeedItem> items = new ArrayList<>();
        /**
         * Post ids in display order, with ad entries mixed in. FeedItem positions index this list.
         */
        public final ArrayList<String> postIds = new ArrayList<>();
        public final ArrayList<String> locationIds = new ArrayList<>();
        public boolean hasError = false;

        /**
         * Binding also drives paging and attaches click handlers, so it runs again on every rebind
         * after scheduleRefresh.
         */
        public void bindItem(FeedViewHolder viewHolder, int position) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            // Prefetch: binding the row four from the end asks for the next page, e.g. position 16
            // in a list of 20 rows. The call is posted so the loading state changes outside the
            // bind. loadNextPage returns at once while a page is already loading.
            if (position == items.size() - 4) {
                recyclerView.post(FeedAdapter.this::loadNextPage);
            }
            FeedItem item = items.get(position);
            if (item.type == 1) {
                viewHolder.progressBar.animate();
                return;
            }
            if (item.type == 0) {
                viewHolder.titleView.setText(TorteTor.getLocalizedString(context, "ThereWasAnError"));
                viewHolder.subtitleView.setText(TorteTor.getLocalizedString(context, "ErrorFetchingItem"));
                return;
            }
            if (item.type == 11) {
                // A NullPointerException while setting the end icon is ignored, and the text is
                // still set.
                try {
                    viewHolder.imageView.setImageDrawable(AppCompatResources.getDrawable(context, DrawableIds.endOfFeed));
                } catch (NullPointerException ignored) {
                }
                viewHolder.titleView.setVisibility(View.GONE);
                viewHolder.subtitleView.setText(TorteTor.getLocalizedString(context, "YouveReachedTheEndOfYourFeed"));
                return;
            }
            if (item.type == 10) {
                viewHolder.titleView.setText(TorteTor.getLocalizedString(context, "YourAccountHasBeenBlocked"));
                viewHolder.subtitleView.setText(TorteTor.getLocalizedString(context, ""));
                // Days left are the whole days until expiry plus one, so 36 hours left gives 1 + 1
                // = 2. A count of 1000 or more is not shown, and the earlier subtitle stays. A
                // non-positive expiry shows the check-back message instead.
                long expiry = TorteTor.getLockedExpiry();
                if (expiry > 0) {
                    long milliSecondsRemaining = expiry - System.currentTimeMillis();
                    long daysRemaining = ((int) (milliSecondsRemaining / DateUtils.DAY_IN_MILLIS)) + 1;
                    if (daysRemaining < 1000) {
                        viewHolder.subtitleView.setText(TorteTor.getLocalizedString(context, "YourAccountWillBeRestoredIn#Days").replace("#", "" + daysRemaining));
                    }
                } else {
                    viewHolder.subtitleView.setText(TorteTor.getLocalizedString(context, "CheckBackTomorrow"));
                }
                return;
            }
            // Type 2 rows are tagged "Search", so neither section block below matches them.
            if (item.type == 2) {
                viewHolder.clickTarget.setOnClickListener(this::onSearchClicked);
            }
            if (item.section.equals("Locations")) {
                if (item.type == 4) {
                    viewHolder.titleView.setText(TorteTor.getLocalizedString(context, "Nearby"));
                }
                if (item.type == 5) {
                    // Location pages come only from the cache. An uncached id hides the row
                    // instead of fetching it.
                    Page page = Page.fetch(locationIds.get(item.position));
                    if (page != null) {
                        viewHolder.featureView.setPage(page);
                        viewHolder.featureView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.featureView.setVisibility(View.GONE);
                    }
                }
                if (item.type == 6) {
                    viewHolder.titleView.setText(TorteTor.getLocalizedString(context, "SeeMoreResults"));
                    viewHolder.clickTarget.setOnClickListener(this::onNearbyClicked);
                }
                if (item.type == 3) {
                    viewHolder.primaryButton.setOnClickListener((View view) -> onStarredClicked(context, view));
                    viewHolder.secondaryButton.setOnClickListener((View view) -> onNearbyHeaderClicked(context, view));
                    viewHolder.imageView.setOnClickListener((View view) -> onMapClicked(context, view));
                }
            }
            if (item.section.equals("Posts")) {
                if (item.type == 4) {
                    viewHolder.titleView.setText(TorteTor.getLocalizedString(context, "Posts"));
                }
                if (item.type == 6) {
                    viewHolder.titleView.setText(TorteTor.getLocalizedString(context, "ShareExperience"));
                    viewHolder.clickTarget.setOnClickListener(this::onShareClicked);
                }
                if (item.type == 7) {
                    // Post rows read only from the cache. loadNextPage saves missing posts before
                    // its last refresh, so a row hidden as uncached shows once that refresh
                    // rebuilds the list. Deleted posts stay hidden.
                    Post post = Post.fetch(postIds.get(item.position));
                    if (post != null) {
                        if (!post.deleted) {
                            viewHolder.postView.setPost(post);
                            viewHolder.postView.setMediaPostLauncher(mediaPostLauncher);
                            viewHolder.postView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.postView.setVisibility(View.GONE);
                        }
                    } else {
                        viewHolder.postView.setVisibility(View.GONE);
                    }
                }
                if (item.type == 9) {
                    // Stripping the "AD:" prefix gives the adCache key that insertAd stored.
                    String adKey = postIds.get(item.position).replace("AD:", "");
                    NativeAd nativeAd = adCache.get(adKey);
                    viewHolder.adView.setAd(nativeAd);
                }
            }
        }

        private void onSearchClicked(View view) {
            openSearch();
        }

        private void onNearbyClicked(View view) {
            openNearby();
        }

        /**
         * Both header handlers cast the context to BottomNavigationActivity, so the fragment must
         * be hosted there.
         */
        private static void onStarredClicked(Context context, View view) {
            LocationsFragment starredFragment = new LocationsFragment();
            starredFragment.showStarred();
            ((BottomNavigationActivity) context).showFragment(starredFragment, true,
                TorteTor.getLocalizedString(context, "StarredLocations"), true);
        }

        private static void onNearbyHeaderClicked(Context context, View view) {
            LocationsFragment nearbyFragment = new LocationsFragment();
            nearbyFragment.showNearby();
            ((BottomNavigationActivity) context).showFragment(nearbyFragment, true,
                TorteTor.getLocalizedString(context, "Nearby"), true);
        }

        /**
         * Checks the fragment's own context. The map opens under the literal title "Nearby" rather
         * than a localized one.
         */
        private void onMapClicked(Context context, View view) {
            MapsFragment mapsFragment = new MapsFragment();
            if (getContext() == null) {
                return;
            }
            ((BottomNavigationActivity) context).showFragment(mapsFragment, true, "Nearby", true);
        }

        private void onShareClicked(View view) {
            openShareExperience();
        }

        /**
         * Ads without a key from getResponseInfo().getResponseId() are dropped. The ad is cached
         * before the getActivity() check, so when getActivity() is null it is kept but gets no row.
         */
        public void cacheAd(NativeAd nativeAd) {
            if (nativeAd.getResponseInfo() == null) {
                return;
            }
            String adKey = nativeAd.getResponseInfo().getResponseId();
            if (adKey == null) {
                return;
            }
            adCache.put(adKey, nativeAd);
            if (getActivity() == null) {
                return;
            }
            // Insertion runs on the UI thread because it changes postIds, which bindItem reads.
            getActivity().runOnUiThread(() -> {
                FeedAdapter.this.insertAd(adKey);
            });
        }

        /**
         * With fewer than ten entries in postIds, the ad stays cached but gets no row. Index 6
         * puts it after the sixth entry. Ad entries count toward the size, so earlier ads make the
         * list longer.
         */
        private void insertAd(String adKey) {
            try {
                // With exactly ten posts the ad goes into the list, with more it is appended
                if (adapter.postIds.size() == 10) {
                    adapter.postIds.add(6, "AD:" + adKey);
                } else if (adapter.postIds.size() > 10) {
                    adapter.postIds.add("AD:" + adKey);
                }
                adapter.scheduleRefresh();
            } catch (Exception ignored) {
            }
        }

        /**
         * Guards in order: a request already running, no further page, or a locked account. In the
         * locked case only a refresh is done, so the locked row appears.
         */
        private void loadNextPage() {
            if (isLoading) {
                return;
            }
            if (nextPage == null) {
                return;
            }
            if (TorteTor.isLocked()) {
                adapter.scheduleRefresh();
                return;
            }
            // isLoading is set and the list refreshed before the request. This shows the loading
            // row and keeps bindItem's prefetch from starting a second request.
            isLoading = true;
            scheduleRefresh();
            // The requested page id is kept to compare with nextPage when the answer arrives.
            final String page = nextPage;
            TorteTor.getRequest("/me/feed/page/" + nextPage, null, true, getContext(),
                new HttpRequest.ResponseListener() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject responseBody) {
                        if (!page.equals(nextPage)) {
                            // A page asked for before a reload
                            return;
                        }
                        try {
                            // A missing next_page ends paging: nextPage becomes null and
                            // buildItems adds the end row.
                            nextPage = responseBody.getString("next_page");
                        } catch (Exception e) {
                            nextPage = null;
                        }
                        JSONArray posts = new JSONArray();
                        try {
                            posts = responseBody.getJSONArray("posts");
                        } catch (Exception ignored) {
                        }
                        ArrayList<String> missingPosts = new ArrayList<>();
                        int newPosts = 0;
                        for (int count = 0; count < posts.length(); count++) {
                            try {
                                // Only the last id is compared, so an id that repeats the previous
                                // one is skipped. For example, postIds [a, b] and a page [b, c]
                                // add only c. An id seen further back is added again.
                                if (postIds.size() > 0) {
                                    if (!postIds.get(postIds.size()-1).equals(posts.getString(count))) {
                                        postIds.add(posts.getString(count));
                                    }
                                } else {
                                    postIds.add(posts.getString(count));
                                }
                            } catch(Exception ignored) {
                            }
                            try {
                                // Ids are added before their posts are known. Cached posts are
                                // counted if not deleted, and uncached ids are collected for one
                                // batch request.
                                Post post = Post.fetch(posts.getString(count));
                                if (post == null) {
                                    missingPosts.add(posts.getString(count));
                                    continue;
                                }
                                if (!post.deleted) {
                                    newPosts++;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // Every post was already cached, so loading finishes here. Ads count only
                        // for pages with at least 6 non-deleted posts. For example, adCounter 7
                        // plus 10 gives 17, which is over 15, so the counter resets to 0 and one
                        // ad is requested.
                        if (missingPosts.size() == 0) {
                            isLoading = false;
                            scheduleRefresh();
                            if (newPosts >= 6) {
                                adCounter = adCounter + newPosts;
                                if (adCounter > 15) {
                                    adCounter = 0;
                                    if (adLoader != null) {
                                        adLoader.loadAd(new AdRequest.Builder().build());
                                    }
                                }
                            }
                            return;
                        }
                        // The count of cached posts is carried into the batch callback, so both
                        // requests add up to one total for the page.
                        final int cachedPosts = newPosts;
                        // All missing ids go in one comma-separated request.
                        TorteTor.getRequest("/posts?post_ids=" + String.join(",", missingPosts), null, false, getContext(),
                            new HttpRequest.ResponseListener() {
                                @Override
                                public void onSuccess(int statusCode, JSONObject responseBody) {
                                    int newPosts = cachedPosts;
                                    JSONArray posts = new JSONArray();
                                    try {
                                        posts = responseBody.getJSONArray("posts");
                                    } catch (Exception ignored) {
                                    }
                                    for (int count = 0; count < posts.length(); count++) {
                                        try {
                                            // Saving lets bindItem's Post.fetch find these posts
                                            // on the refresh below.
                                            Post post = new Post(posts.getJSONObject(count));
                                            post.save();
                                            if (!post.deleted) {
                                                newPosts++;
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    // Same ad rule as for a fully cached page, counted over cached
                                    // and fetched posts together.
                                    if (newPosts >= 6) {
                                        adCounter = adCounter + newPosts;
                                        if (adCounter > 15) {
                                            adCounter = 0;
                                            if (adLoader != null) {
                                                adLoader.loadAd(new AdRequest.Builder().build());
                                            }
                                        }
                                    }
                                    isLoading = false;
                                    scheduleRefresh();
                                }

                                @Override
                                public void onFailure(String errorMessage, int statusCode, JSONObject responseBody) {
                                    // On failure the missing posts stay uncached and their rows
                                    // remain hidden, but paging can continue.
                                    isLoading = false;
                                    scheduleRefresh();
                                }
                            });
                    }

                    @Override
                    public void onFailure(String errorMessage, int statusCode, JSONObject responseBody) {
                        // A failed page ends paging by setting nextPage to null, so the end row
                        // shows until reload. Failures of requests for a page other than nextPage
                        // are ignored.
                        if (!page.equals(nextPage)) {
                            return;
                        }
                        isLoading = false;
                        nextPage = null;
                        scheduleRefresh();
                    }
                }
            );
        }

        /**
         * Rebuilds the rows from the current state and rebinds all of them.
         */
        private void refreshItems() {
            buildItems();
            adapter.notifyDataSetChanged();
        }

        /**
         * Posted to the RecyclerView's queue so items are not changed while the list is binding or
         * laying out, as when bindItem's prefetch leads here.
         */
        public void scheduleRefresh() {
            recyclerView.post(FeedAdapter.this::refreshItems);
        }

        @Override
        public int getItemViewType(int position) {
            // Returns -1 for a position past the list, and onCreateViewHolder gives unknown types
            // the empty layout.
            if (position >= items.size()) {
                return -1;
            }
            return items.get(position).type;
        }

        @Override
        public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Types 0, 10 and 11 share the message layout. Type 8 and any other type get the empty
            // layout.
            if (viewType == 4) {
                return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemHeader, parent, false), viewType);
            }
            if (viewType == 0) {
                return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemMessage, parent, false), viewType);
            }
            if (viewType == 11) {
                return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemMessage, parent, false), viewType);
            }
            if (viewType == 1) {
                return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemLoading, parent, false), viewType);
            }
            if (viewType == 5) {
                return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemFeature, parent, false), viewType);
            }
            if (viewType == 3) {
                return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemLocations, parent, false), viewType);
            }
            if (viewType == 6) {
                return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemButton, parent, false), viewType);
            }
            if (viewType == 2) {
                return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemSearch, parent, false), viewType);
            }
            if (viewType == 10) {
                return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemMessage, parent, false), viewType);
            }
            if (viewType == 7) {
                return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemPost, parent, false), viewType);
            }
            if (viewType == 9) {
                return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemAd, parent, false), viewType);
            }
            return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemEmpty, parent, false), viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every holder comes from onCreateViewHolder, so the cast holds.
            bindItem((FeedViewHolder) holder, position);
        }

        /**
         * Pull-to-refresh. The cached first page and nearby entries are removed so they are
         * fetched again, and paging restarts from page "0" with adCounter back to 7; a page still
         * in flight is dropped when it answers. nextPage and isLoading must be reset before
         * loadNextPage, which returns at once while they say otherwise.
         */
        public void reload() {
            TorteTor.getInstance().imageCache.remove(feedPath + "/page/0");
            TorteTor.getInstance().imageCache.remove("/checkin/nearby");
            // Ads are destroyed before the cache is cleared, since their "AD:" entries in postIds
            // are removed as well.
            for (NativeAd ad : adCache.values()) ad.destroy();
            adCache.clear();
            postIds.clear();
            locationIds.clear();
            nextPage = "0";
            adCounter = 7;
            hasError = false;
            isLoading = false;
            scheduleRefresh();
            loadNextPage();
            // The pull spinner stops at once, and the loading row added by loadNextPage shows
            // progress instead.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }

        /**
         * Row order: search, locations, then the Posts section with the share button, each post or
         * ad and a loading row, then the end row once paging is over, then one empty row. For
         * example, three posts while loading give search, locations, share, three posts, loading
         * and empty. That is 8 rows, so binding row 4 asks for the next page.
         */
        public void buildItems() {
            items.clear();
            // A locked account shows only the locked row. Posts stay in postIds but are not
            // listed.
            if (TorteTor.isLocked()) {
                items.add(new FeedItem(0, "Search", 10));
                return;
            }
            items.add(new FeedItem(0, "Search", 2));

            // An error keeps only the search row above the error row.
            if (hasError) {
                items.add(new FeedItem(0, "Error", 0));
                return;
            }

            items.add(new FeedItem(0, "Locations", 3));

            // The Posts section also appears while the first page is loading, so the share button
            // and loading row show before any post arrives.
            if (postIds.size() > 0 || isLoading) {
                items.add(new FeedItem(0, "Posts", 6));
                for (int i = 0; i < postIds.size(); i++) {
                    // Entries prefixed with "AD:" hold the key of a cached native ad
                    if (postIds.get(i).contains("AD:")) {
                        items.add(new FeedItem(i, "Posts", 9));
                    } else {
                        items.add(new FeedItem(i, "Posts", 7));
                    }
                }
                if (isLoading) {
                    items.add(new FeedItem(0, "Posts", 1));
                }
            }
            if (nextPage == null) {
                items.add(new FeedItem(0, "End", 11));
            }
            // The trailing type 8 row is always last, after the end row if there is one.
            items.add(new FeedItem(0, "Empty", 8));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * The adapter outlives the view, so returning to this fragment keeps the loaded posts. Only an
     * empty adapter fetches the first page; otherwise the saved scroll position is restored.
     */
    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState
    ) {
        View view = inflater.inflate(LayoutIds.fragmentFeed, container, false);
        recyclerView = view.findViewById(ViewIds.feedList);
        recyclerView.setItemViewCacheSize(10);
        // Keeps up to 10 recycled post rows (type 7) ready for reuse.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(7, 10);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        if (adapter == null) {
            adapter = new FeedAdapter();
        }
        recyclerView.setAdapter(adapter);
        swipeRefresh = view.findViewById(ViewIds.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        // Launchers are registered while the view is created, since registerForActivityResult has
        // to be called before the fragment is started.
        mediaPostLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::handleCommentResult);
        shareLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::handlePostResult);
        // Loaded ads go to onNativeAdLoaded. A failed load is ignored, and loadNextPage requests
        // again when adCounter next passes 15.
        adLoader = new AdLoader.Builder(getContext(), TorteTor.AdMobNativeInFeed)
            .forNativeAd(FeedFragment.this::onNativeAdLoaded)
            .withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                }
            })
            .withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
        if (adapter.postIds.size() == 0) {
            adapter.loadNextPage();
        } else if (savedInstanceState != null) {
            Parcelable listState = savedInstanceState.getParcelable("LIST_STATE");
            if (listState != null) {
                layoutManager.onRestoreInstanceState(listState);
            }
        }
        AppStatsTracker.Companion.getInstance().track(requireActivity());
        return view;
    }

    /**
     * needsRefresh rebuilds the list. openCommentsForPost opens that post's comments with the
     * keyboard shown, which needs the host to be a BottomNavigationActivity.
     */
    private void handleCommentResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            try {
                if (data.getExtras().getBoolean("needsRefresh")) {
                    adapter.scheduleRefresh();
                }
            } catch (Exception ignored) {
            }
            String postId = data.getExtras().getString("openCommentsForPost");
            if (postId != null) {
                CommentsFragment commentsFragment = new CommentsFragment();
                commentsFragment.setPostId(postId);
                commentsFragment.showKeyboardOnStart = true;
                ((BottomNavigationActivity) getContext()).showFragment(commentsFragment, true, "", true);
            }
        }
    }

    /**
     * A new post id goes in at index 0 so it heads the list. The list is refreshed whatever the
     * result code.
     */
    private void handlePostResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            String shareId = data.getExtras().getString("post_id");
            if (shareId != null) {
                adapter.postIds.add(0, shareId);
            }
        }
        adapter.scheduleRefresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "LIST_STATE", which onCreateView reads back.
        outState.putParcelable("LIST_STATE", layoutManager.onSaveInstanceState());
    }

    /**
     * Ads arriving when the activity is null or destroyed are not cached; destroy() is called on them
     * instead.
     */
    private void onNativeAdLoaded(NativeAd nativeAd) {
        // The fragment's context is cast to Activity so it can be checked with isDestroyed.
        Activity activity = (Activity) getContext();
        if (activity != null && !activity.isDestroyed()) {
            adapter.cacheAd(nativeAd);
        } else {
            nativeAd.destroy();
        }
    }

    /**
     * Fragment switching goes through BottomNavigationActivity. Nothing happens once the fragment
     * has no context.
     */
    public void openSearch() {
        SearchFragment searchFragment = new SearchFragment();
        if (getContext() == null) {
            return;
        }
        ((BottomNavigationActivity) getContext()).showFragment(searchFragment, true, "Search", true);
    }

    private void openLogin() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        requireContext().startActivity(intent);
    }

    /**
     * adapter is only created in onCreateView, so before the first view this does nothing.
     */
    public void refreshFeed() {
        if (adapter != null) {
            adapter.scheduleRefresh();
        }
    }

    /**
     * Same as openLogin.
     */
    private void openLoginActivity() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        requireContext().startActivity(intent);
    }

    /**
     * Logged-out users get a confirm dialog that opens the login screen. Otherwise the share
     * screen starts, and its result reaches handlePostResult.
     */
    public void openShareExperience() {
        if (!TorteTor.isLoggedIn()) {
            TorteTor.showConfirmDialog(getContext(), "YouNeedToLogIn", this::openLogin);
            return;
        }
        Intent intent = new Intent(getContext(), ShareExperienceActivity.class);
        shareLauncher.launch(intent);
    }

    /**
     * Needs a login, like openShareExperience. Opens the locations fragment without calling
     * showNearby or showStarred on it.
     */
    public void openNearby() {
        if (!TorteTor.isLoggedIn()) {
            TorteTor.showConfirmDialog(getContext(), "YouNeedToLogIn", this::openLoginActivity);
            return;
        }
        LocationsFragment nearbyFragment = new LocationsFragment();
        if (getContext() == null) {
            return;
        }
        ((BottomNavigationActivity) getContext()).showFragment(nearbyFragment, true,
            "Nearby", true);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh clears and reloads the feed through reload.
        adapter.reload();
    }
}
