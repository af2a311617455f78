/*
 * Checks the locations screen in its two modes: a starred list read from the shared
 * "starred_locations" string, and a nearby list built from the device's location. Each test shows
 * a LocationsFragment in a BottomNavigationActivity and waits for the expected number of laid-out
 * rows. It then checks the rows' names and what a click on a row opens. The pages come from what
 * each test puts into the Backend rule's server.
 */
package app.comments;

import static com.tortetor.host.Device.idle;
import static com.tortetor.host.Device.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortetor.host.Backend;
import com.tortetor.host.Device;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationsFragmentTest {
    @Rule
    public final Backend backend = new Backend();

    /** The names of the rows that the shown list of locations shows, once it shows count of them. */
    public static List<String> await(BottomNavigationActivity activity, int count) throws Exception {
        // Filled inside the condition and returned afterwards, so the caller gets the names from
        // the pass that matched the count.
        List<String> names = new ArrayList<>();
        Device.await("the locations", () -> {
            // The condition can run more than once, and clearing keeps names from an earlier pass
            // from piling up.
            names.clear();
            RecyclerView list = activity.findViewById(R.id.locationList);
            // A null list, before the view exists, yields no names, so the wait goes on instead of
            // failing.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Rows with no height are not laid out yet and are skipped, so only rows actually
                // on screen count.
                if (row.getHeight() > 0) names.add(((TextView) row.findViewById(R.id.locationName)).getText().toString());
            }
            return names.size() == count;
        });
        return names;
    }

    private static BottomNavigationActivity show(LocationsFragment fragment) {
        BottomNavigationActivity activity = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        // idle after showFragment lets the fragment's first work run before the caller looks at
        // any view.
        activity.showFragment(fragment, true, "", true);
        idle();
        return activity;
    }

    @Test
    public void theStarredListShowsTheStarredPagesAndOpensThem() throws Exception {
        backend.putPlots();
        // The starred ids sit in one string, each followed by "|", and the list keeps this order,
        // loc131 before loc101.
        TorteTor.setStringForAllApps("starred_locations", "loc131|loc101|");
        LocationsFragment fragment = new LocationsFragment();
        // showStarred is called before the fragment is shown, so its first load already uses the
        // starred mode.
        fragment.showStarred();
        BottomNavigationActivity activity = show(fragment);
        assertEquals(Arrays.asList("Plot loc131", "Plot loc101"), await(activity, 2));
        assertEquals("32.0809, -81.0912", ((TextView) activity.findViewById(R.id.locationAddress)).getText().toString());

        ((RecyclerView) activity.findViewById(R.id.locationList)).getChildAt(0).performClick();
        idle();
        // Clicking the first row puts a PageFragment for that row's id into navigationContainer.
        assertEquals("loc131", ((PageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigationContainer)).locationId);
    }

    @Test
    public void theNearbyListShowsThePagesNearTheDeviceNearestFirst() throws Exception {
        BottomNavigationActivity activity = show(new LocationsFragment());
        // No location permission has been granted yet, so the status view shows the localized
        // LocationUnavailable text.
        Device.await("no location", () -> text("LocationUnavailable").equals(((TextView) activity.findViewById(R.id.locationsStatus)).getText().toString()));

        backend.putPlots();
        backend.server.putPage(new JSONObject().put("name", "Old Mill").put("type", "business").put("latitude", 40.75).put("longitude", -74.0), null);
        // Permission and a simulated network fix are set up before a second fragment is shown,
        // because the first one has already reported no location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        // The device sits 0.01 degrees of latitude, about 1.1 km, north of the Old Mill, which is
        // why the mill comes first.
        here.setLatitude(40.76);
        here.setLongitude(-74.0);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(here);
        BottomNavigationActivity again = show(new LocationsFragment());
        // Within 50 km: the mill, New York's plot; not Gettysburg (about 250 km).
        assertEquals(Arrays.asList("Old Mill", "Plot loc101"), await(again, 2));
    }
}
