package com.tortetor.host;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzav;
import com.google.android.gms.maps.internal.zzp;
import com.google.android.gms.maps.internal.zzt;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of Google Maps, as GlHost is for GL surfaces. Google Play services draws the map
 * and makes its delegate; the JVM has no Play services, so a SupportMapFragment's getMapAsync waits
 * for ever. This stands in for that renderer: it hands each SupportMapFragment's waiting
 * OnMapReadyCallback a real GoogleMap over a stand-in of its delegate (IGoogleMapDelegate and the
 * delegates it returns, made with java.lang.reflect.Proxy, with only the calls the app makes). The
 * stand-in keeps the markers (icon resource, tag, alpha, position) and the camera, works out the
 * visible region from the camera and the map view's size (Web Mercator, 256 dp a world at zoom 0),
 * and calls the camera-move and camera-idle listeners after each camera change, and the
 * marker-click listener on a tap, as the map does on a device. In place of the fragment's view of
 * the missing Play services it shows a plain surface with each marker's icon where it stands.
 */
public final class MapHost {
    /** A marker as the map keeps it. */
    public static final class MapMarker {
        public LatLng position;
        /** The icon's drawable resource (BitmapDescriptorFactory.fromResource); 0 for the default. */
        public int icon;
        public Object tag;
        public float alpha;
        boolean removed;
        zzah delegate;
    }

    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private float minZoom = 2, maxZoom = 21;
    private final View view;
    private final List<MapMarker> markers = new ArrayList<>();
    private final Map<String, Object> listeners = new HashMap<>();

    private MapHost(View view) {
        this.view = view;
    }

    /**
     * Gives each SupportMapFragment under the fragment manager (and its fragments' own managers)
     * that waits for its map a map of its own; returns the last one made, null when none waited.
     */
    public static MapHost showMaps(FragmentManager manager) {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (name, args) -> ObjectWrapper.wrap(args[0])));
        BitmapDescriptorFactory.zza(proxy(zzi.class, (name, args) -> ObjectWrapper.wrap(args[0])));
        MapHost made = null;
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof SupportMapFragment) {
                List<OnMapReadyCallback> waiting = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "zza"), "zzd");
                if (waiting.isEmpty()) continue;
                FrameLayout frame = (FrameLayout) fragment.requireView();
                MapHost map = new MapHost(frame);
                frame.removeAllViews();
                frame.addView(map.new Surface(frame.getContext()));
                for (OnMapReadyCallback callback : new ArrayList<>(waiting)) callback.onMapReady(new GoogleMap(map.delegate()));
                waiting.clear();
                made = map;
            }
            if (fragment.isAdded()) {
                MapHost inner = showMaps(fragment.getChildFragmentManager());
                if (inner != null) made = inner;
            }
        }
        return made;
    }

    /** The markers on the map, oldest first. */
    public List<MapMarker> markers() {
        List<MapMarker> shown = new ArrayList<>();
        for (MapMarker marker : markers) if (!marker.removed) shown.add(marker);
        return shown;
    }

    public MapMarker marker(Object tag) {
        for (MapMarker marker : markers()) if (marker.tag.equals(tag)) return marker;
        return null;
    }

    /** The user taps the marker: the marker-click listener hears it. */
    public boolean tap(MapMarker marker) throws Exception {
        return ((zzav) listeners.get("setOnMarkerClickListener")).zzb(marker.delegate);
    }

    /** The user moves the map to the position (the listeners hear it on the main looper). */
    public void moveCamera(CameraPosition position) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        camera = new CameraPosition(position.target, zoom, 0, 0);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (listeners.get("setOnCameraMoveListener") != null) ((zzt) listeners.get("setOnCameraMoveListener")).zzb();
                if (listeners.get("setOnCameraIdleListener") != null) ((zzp) listeners.get("setOnCameraIdleListener")).zzb();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The world's width at the camera's zoom, in pixels. */
    private double world() {
        return 256 * Math.pow(2, camera.zoom) * view.getResources().getDisplayMetrics().density;
    }

    /** Where a place is on the world map at the camera's zoom, in pixels from its north-west corner. */
    private double[] worldPoint(LatLng place) {
        double sin = Math.sin(Math.toRadians(place.latitude));
        return new double[]{(place.longitude + 180) / 360 * world(), (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world()};
    }

    /** What the map view shows: its corners from the camera's target and zoom over the view's size. */
    VisibleRegion visibleRegion() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        double world = world();
        double width = Math.min(view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels, world - 1);
        double height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        double[] center = worldPoint(camera.target);
        double x = center[0], y = center[1];
        double west = (x - width / 2) / world * 360 - 180, east = (x + width / 2) / world * 360 - 180;
        double north = latitude(Math.max(0, y - height / 2) / world), south = latitude(Math.min(world, y + height / 2) / world);
        LatLng farLeft = new LatLng(north, west), farRight = new LatLng(north, east);
        LatLng nearLeft = new LatLng(south, west), nearRight = new LatLng(south, east);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    private static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }

    /** The map's view: a plain ground with the markers' icons, each standing on its place. */
    private final class Surface extends View {
        Surface(Context context) {
            super(context);
            setBackgroundColor(0xFFDDE6D5);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            double[] center = worldPoint(camera.target);
            for (MapMarker marker : markers()) {
                Drawable icon = marker.icon == 0 ? null : getContext().getDrawable(marker.icon);
                if (icon == null) continue;
                double[] point = worldPoint(marker.position);
                // The world repeats east and west: the copy nearest the camera's target.
                double dx = point[0] - center[0];
                dx -= Math.round(dx / world()) * world();
                int x = (int) (getWidth() / 2 + dx), y = (int) (getHeight() / 2 + point[1] - center[1]);
                int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
                icon.setBounds(x - w / 2, y - h, x + w / 2, y);
                icon.setAlpha(Math.round(marker.alpha * 255));
                icon.draw(canvas);
            }
        }
    }

    private IGoogleMapDelegate delegate() {
        IUiSettingsDelegate uiSettings = proxy(IUiSettingsDelegate.class, (name, args) -> null);
        IProjectionDelegate projection = proxy(IProjectionDelegate.class, (name, args) -> visibleRegion());
        return proxy(IGoogleMapDelegate.class, (name, args) -> {
            switch (name) {
                case "getUiSettings": return uiSettings;
                case "getProjection": return projection;
                case "getCameraPosition": return camera;
                case "moveCamera": moveCamera((CameraPosition) ObjectWrapper.unwrap((IObjectWrapper) args[0])); return null;
                case "setMinZoomPreference": minZoom = (Float) args[0]; return null;
                case "setMaxZoomPreference": maxZoom = (Float) args[0]; return null;
                case "setMapType": return null;
                case "addMarker": return addMarker((MarkerOptions) args[0]).delegate;
                default:
                    if (!name.startsWith("setOn")) throw new UnsupportedOperationException("GoogleMap delegate: " + name);
                    listeners.put(name, args[0]);
                    return null;
            }
        });
    }

    private MapMarker addMarker(MarkerOptions options) {
        MapMarker marker = new MapMarker();
        marker.position = options.getPosition();
        marker.icon = options.getIcon() == null ? 0 : (Integer) ObjectWrapper.unwrap(options.getIcon().zza());
        marker.alpha = options.getAlpha();
        marker.delegate = proxy(zzah.class, (name, args) -> {
            switch (name) {
                case "zzd": return marker.alpha;
                case "zzg": return System.identityHashCode(marker);
                case "zzE": return args[0] == marker.delegate;
                case "zzi": return ObjectWrapper.wrap(marker.tag);
                case "zzj": return marker.position;
                case "zzo": marker.removed = true; return null;
                case "zzt": marker.icon = (Integer) ObjectWrapper.unwrap((IObjectWrapper) args[0]); return null;
                case "zzz": marker.tag = ObjectWrapper.unwrap((IObjectWrapper) args[0]); return null;
                default: throw new UnsupportedOperationException("Marker delegate: " + name);
            }
        });
        markers.add(marker);
        return marker;
    }

    private interface Calls {
        Object call(String name, Object[] args) throws Exception;
    }

    /** An implementation of the delegate interface type whose calls go to calls (Object's own methods aside). */
    private static <T> T proxy(Class<T> type, Calls calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                case "toString": return type.getSimpleName();
                case "asBinder": return null;
                default: return calls.call(method.getName(), args == null ? new Object[0] : args);
            }
        }));
    }
}
