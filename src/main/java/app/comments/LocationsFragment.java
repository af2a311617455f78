package app.comments;

import app.network.HttpRequest;

import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.LocationFetcher;
import com.tortetor.utils.TorteTor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of locations (pages), shown in BottomNavigationActivity: the starred ones (showStarred:
 * the starred_locations setting), those near the device (showNearby, also when nothing is chosen:
 * the backend's nearby places for the device's location) or the given ones (setLocationIds: the
 * map's plotted ids). Each row shows a page's name, address and avatar, and opens the page screen.
 */
public class LocationsFragment extends Fragment {
    /** The reply of the last nearby request, kept in the ImageCache under this key. */
    static final String NEARBY_PATH = "/checkin/nearby";

    /** The ids given by setLocationIds; null for the starred or nearby ones. */
    private String[] givenIds;
    private boolean starred;
    /** The ids listed now. */
    private final List<String> locationIds = new ArrayList<>();
    private final LocationAdapter adapter = new LocationAdapter();
    private TextView status;

    public void setLocationIds(String[] locationIds) {
        givenIds = locationIds;
    }

    public void showStarred() {
        starred = true;
    }

    public void showNearby() {
        starred = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragmentLocations, container, false);
        status = view.findViewById(ViewIds.locationsStatus);
        RecyclerView list = view.findViewById(ViewIds.locationList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        return view;
    }

    /** Lists the locations each time the view is made: the saved pages at once, then as they load. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (givenIds != null) {
            show(givenIds);
        } else if (starred) {
            show(TorteTor.getSharedString("starred_locations", "").split("\\|"));
        } else {
            JSONObject saved = TorteTor.getInstance().imageCache.getCachedJson(NEARBY_PATH);
            if (saved != null) showNearby(saved);
            LocationFetcher.fetch(new LocationFetcher.Callback() {
                @Override
                public void onFailed() {
                    showStatus("LocationUnavailable");
                }

                @Override
                public void onLocation(float latitude, float longitude, String city, String subregion, String region, String country) {
                    requestNearby(latitude, longitude);
                }
            });
        }
    }

    /** Asks the backend for the places near the location; the reply is saved and listed. */
    private void requestNearby(float latitude, float longitude) {
        JSONObject body = new JSONObject();
        try {
            body.put("latitude", latitude);
            body.put("longitude", longitude);
        } catch (JSONException ignored) {
        }
        TorteTor.postRequest(NEARBY_PATH, body, null, getActivity(), new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int code, JSONObject json) {
                if (json == null) {
                    onFailure(null, code, null);
                    return;
                }
                TorteTor.getInstance().imageCache.cacheJson(NEARBY_PATH, json);
                showNearby(json);
            }

            @Override
            public void onFailure(String message, int code, JSONObject json) {
                showStatus("ThereWasAnError");
            }
        });
    }

    /** Saves the pages of a nearby reply ({"pages": [...]}) and lists them. */
    private void showNearby(JSONObject reply) {
        JSONArray pages = reply.optJSONArray("pages");
        List<String> ids = new ArrayList<>();
        for (int i = 0; pages != null && i < pages.length(); i++) {
            Page page = new Page(pages.optJSONObject(i));
            page.save();
            ids.add(page.pageId);
        }
        show(ids.toArray(new String[0]));
    }

    /** Lists the pages (empty ids left out), and loads each one again. */
    private void show(String[] ids) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            locationIds.clear();
            for (String id : ids) {
                if (!id.isEmpty()) locationIds.add(id);
            }
            adapter.notifyDataSetChanged();
            showStatus(locationIds.isEmpty() ? "NoLocationsFound" : null);
            for (String id : new ArrayList<>(locationIds)) reload(id);
        });
    }

    private void reload(String pageId) {
        TorteTor.getRequest("/page/" + pageId, null, false, getActivity(), new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int code, JSONObject json) {
                if (json == null) return;
                new Page(json).save();
                int position = locationIds.indexOf(pageId);
                if (position >= 0) adapter.notifyItemChanged(position);
            }

            @Override
            public void onFailure(String message, int code, JSONObject json) {
                // The row keeps the saved page, or stays hidden when there is none.
            }
        });
    }

    /** Shows the text of key over the list (null hides it). */
    private void showStatus(String key) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            if (status == null) return;
            status.setVisibility(key == null ? View.GONE : View.VISIBLE);
            if (key != null) status.setText(TorteTor.getLocalizedString(getContext(), key));
        });
    }

    private void openPage(Page page) {
        PageFragment fragment = new PageFragment();
        fragment.setPageId(page.pageId);
        ((BottomNavigationActivity) requireActivity()).pushFragment(fragment, true, page.name, true);
    }

    private static class LocationRow extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView address;

        LocationRow(View view) {
            super(view);
            avatar = view.findViewById(ViewIds.locationAvatar);
            name = view.findViewById(ViewIds.locationName);
            address = view.findViewById(ViewIds.locationAddress);
        }
    }

    /** One row a listed id: its saved page, hidden while none is saved. */
    private class LocationAdapter extends RecyclerView.Adapter<LocationRow> {
        @Override
        public LocationRow onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LocationRow(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.rowLocation, parent, false));
        }

        @Override
        public void onBindViewHolder(LocationRow row, int position) {
            String pageId = locationIds.get(position);
            Page page = Page.fetch(pageId);
            row.itemView.setVisibility(page == null ? View.GONE : View.VISIBLE);
            row.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    page == null ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT));
            if (page == null) return;
            row.name.setText(page.name);
            row.address.setText(page.formattedAddress);
            row.avatar.setImageDrawable(null);
            row.avatar.setTag(pageId);
            if (page.hasAvatar) {
                TorteTor.fetchBitmap("/page/" + pageId + "/avatar", new TorteTor.ImageLoadCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // A recycled row may show another page by now.
                        if (pageId.equals(row.avatar.getTag())) row.avatar.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onError(int code) {
                    }
                });
            }
            row.itemView.setOnClickListener(v -> openPage(page));
        }

        @Override
        public int getItemCount() {
            return locationIds.size();
        }
    }
}
