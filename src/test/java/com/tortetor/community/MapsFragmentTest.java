/*
 * Robolectric tests open the map tab of the bottom-navigation host over plots put on the backend,
 * then check the camera, the markers, and what tapping a marker or a map button opens. openMap()
 * must run first, because markers() and shown() read the activity and the MapHost it stores. The
 * location request is answered by passing the activity's last recorded request to
 * onRequestPermissionsResult. Starred plots are set beforehand through the shared
 * "starred_locations" string. markers() turns each marker into a sorted "tag icon alpha" string,
 * so whole sets of markers compare as lists.
 */
package com.tortetor.community;

import static com.tortetor.host.Device.alertMessage;
import static com.tortetor.host.Device.await;
import static com.tortetor.host.Device.idle;
import static com.tortetor.host.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.fragment.app.Fragment;

import app.comments.LocationsFragment;
import app.comments.LocationsFragmentTest;
import app.comments.PageFragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.host.Backend;
import com.tortetor.host.MapHost;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsFragmentTest {
    @Rule
    public final Backend backend = new Backend();
    private BottomNavigationActivity activity;
    private MapHost map;

    /** Opens the Map tab as MainActivity does (the launchMap extra); the map host answers its map. */
    private void openMap() throws Exception {
        // The plots are put on the server before the activity is built, so they are already there
        // when the map asks for them.
        backend.putPlots();
        Context app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(BottomNavigationActivity.class,
                new Intent(app, BottomNavigationActivity.class).putExtra("launchMap", true)).setup().get();
        idle();
        // MapHost.showMaps is called after the activity has settled and returns the handle whose
        // markers, camera and taps the tests use.
        map = MapHost.showMaps(activity.getSupportFragmentManager());
        idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.navigationContainer);
    }

    /** The tags of the markers shown, with their icons and alpha: "id icon alpha". */
    private List<String> markers() {
        List<String> shown = new ArrayList<>();
        for (MapHost.MapMarker marker : map.markers()) {
            // Any icon other than the starred or the selected drawable is reported as "plain".
            String icon = marker.icon == R.drawable.marker_starred ? "starred" : marker.icon == R.drawable.marker_selected ? "selected" : "plain";
            shown.add(marker.tag + " " + icon + " " + marker.alpha);
        }
        // A null comparator sorts by natural string order, so the order in which the map returns
        // its markers does not matter; "loc101 ..." sorts before "loc111 ...".
        shown.sort(null);
        return shown;
    }

    @Test
    public void asksForTheLocationThenPlotsInViewBecomeMarkersThatOpenTheirPagesOrOfferTheSubscription() throws Exception {
        // "loc131|" stars loc131 alone, so only its marker should carry the starred icon.
        TorteTor.setStringForAllApps("starred_locations", "loc131|");
        openMap();
        assertEquals("the tabs hide", false, activity.bottomNavigation.isShown());
        assertEquals("no markers before the camera is set", 0, map.markers().size());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The request is answered with two denial results, so the map keeps its world view.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();

        // Denied: the whole world, every plot; a free user sees every third one faded.
        assertEquals(Arrays.asList("loc101 plain 1.0", "loc111 plain 1.0", "loc121 plain 0.3", "loc131 starred 1.0",
                "loc141 plain 1.0", "loc151 plain 0.3"), markers());

        // The tap on the full-opacity loc101 marker is expected to report true.
        assertTrue(map.tap(map.marker("loc101")));
        idle();
        // After sorting, loc101 is still first, so its icon field shows that the tap switched it
        // to the selected drawable.
        assertEquals("selected", markers().get(0).split(" ")[1]);
        assertEquals("loc101", ((PageFragment) shown()).locationId);
        // Going back returns to the map for the next tap.
        activity.navigateBack();
        idle();

        // loc121 is one of the faded markers (alpha 0.3), so a tap offers the subscription instead
        // of opening its page; confirming starts PurchasePopupActivity.
        map.tap(map.marker("loc121"));
        idle();
        assertEquals(text("MapUnsubscribed"), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PurchasePopupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Moved to London: the plots there alone.
        map.moveCamera(new CameraPosition(new LatLng(51.5, -0.13), 10, 0, 0));
        idle();
        // With the camera at 51.5, -0.13 and zoom 10, loc151 is the only marker left, and it is
        // still faded for a free user.
        assertEquals(Arrays.asList("loc151 plain 0.3"), markers());
    }

    /** The device is in New York. */
    private static void simulateLocation() {
        // The location is stamped with the current time and handed to Robolectric's
        // LocationManager shadow, so the app reads 40.7, -74.0 as the device's position.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7);
        here.setLongitude(-74.0);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(here);
    }

    /** Allows the location, as the user answers the map's request. */
    private void grantLocation() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission is granted on the application shadow as well as in the result, so any
        // later permission check by the app also finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
    }

    @Test
    public void allowedWhenAskedTheMapGoesToTheDevicesLocation() throws Exception {
        simulateLocation();
        openMap();
        grantLocation();
        // The camera moves only once the location arrives, so the move is awaited, with latitude
        // compared within 0.001.
        await("the device's location", () -> Math.abs(map.camera.target.latitude - 40.7) < 0.001);
        assertEquals(-74.0, map.camera.target.longitude, 0.001);
        assertEquals(10, map.camera.zoom, 0);
    }

    @Test
    public void allowedWhenAskedWithNoKnownLocationTheMapShowsTheWorld() throws Exception {
        openMap();
        grantLocation();
        // With permission but no known location, all six plots show, the same set as in the denied
        // case.
        assertEquals(6, markers().size());
    }

    @Test
    public void startsAtTheDevicesLocationAndItsButtonsOpenNearbyStarredAndSearch() throws Exception {
        // The permission is granted before the activity starts, so the map goes straight to the
        // location and the test answers no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        simulateLocation();
        TorteTor.setStringForAllApps("starred_locations", "loc111|");
        openMap();
        assertEquals(new LatLng(40.7, -74.0), map.camera.target);
        assertEquals(10, map.camera.zoom, 0);
        // At New York with zoom 10, loc101 is the only plot in view, and it is plain because only
        // loc111 is starred.
        assertEquals(Arrays.asList("loc101 plain 1.0"), markers());

        activity.findViewById(R.id.nearbyButton).performClick();
        idle();
        assertTrue(shown() instanceof LocationsFragment);
        // The nearby list holds the plot in view, loc101; the starred list below holds loc111 even
        // though it is off the map.
        assertEquals(Arrays.asList("Plot loc101"), LocationsFragmentTest.await(activity, 1));
        activity.navigateBack();
        idle();

        activity.findViewById(R.id.starredButton).performClick();
        idle();
        assertEquals(Arrays.asList("Plot loc111"), LocationsFragmentTest.await(activity, 1));
        activity.navigateBack();
        idle();

        // The search bar opens SearchFragment in the same navigation container.
        activity.findViewById(R.id.searchBar).performClick();
        idle();
        assertTrue(shown() instanceof SearchFragment);
    }
}
