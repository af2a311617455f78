/*
 * Shows location plots from a bundled asset on a Google map, with buttons that push nearby,
 * starred and search screens onto the BottomNavigationActivity, and an ad banner. onCreateView
 * requests the map asynchronously. onMapReady then picks a camera from a saved position, the last
 * known location or a permission request, and it runs again whenever the permission or
 * LocationFetcher callbacks set cameraPosition. Each time the camera goes idle, loadPlots removes
 * all markers and adds back up to maxPlots plots inside the visible region, using starredIds for
 * icons and plottedIds to skip duplicate ids. Tapping a marker opens a PageFragment, or a
 * subscription prompt if the marker is faded.
 */
package com.tortetor.community

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import app.comments.LocationsFragment
import app.comments.PageFragment
import app.resources.ids.DrawableIds
import app.resources.ids.LayoutIds
import app.resources.ids.ViewIds
import com.tortetor.billing.PurchasePopupActivity
import com.tortetor.ui.BottomNavigationActivity
import com.tortetor.utils.TorteTor
import com.tortetor.utils.LocationFetcher
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/**
 * Fragment showing location plots on a map
**/

class MapsFragment : Fragment(), OnMapReadyCallback, LocationFetcher.Callback, GoogleMap.OnMarkerClickListener
{
	private var adContainer: FrameLayout? = null

	// Stays null until onMapReady or a location callback chooses a position. The camera move
	// listener keeps it current, so a later run of onMapReady resumes where the user left the map.
	var cameraPosition: CameraPosition? = null
	private var locationPermissionRequested = false

	// Set only in onMapReady. Every path that uses map!! runs after the first map callback.
	private var map: GoogleMap? = null

	// The marker currently showing the selected icon. updateSelectedMarkerIcon needs it to restore
	// the starred or default icon.
	private var selectedMarker: Marker? = null

	private var mapType = GoogleMap.MAP_TYPE_NORMAL // Type of map

	var center: LatLng = defaultCenter

	// Plot markers
	private val plotMarkers = HashSet<Marker>()
	// Ids already placed in the current pass of loadPlots. A duplicate id in plots.txt keeps only
	// its first in-bounds line.
	private val plottedIds = HashMap<String, Boolean>()

	// Registered when the fragment is constructed, because the Activity Result API must be
	// registered before the fragment is created.
	private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
		onPermissionResult(results)
	}

	// Only the presence of a key matters; each lookup tests for a non-null value.
	private val starredIds = HashMap<String, Boolean>()
	// The raw lines of plots.txt, read on the first loadPlots call and reused for the life of the
	// fragment.
	private var plotLines = arrayOf<String>()

	private fun resetCamera()
	{
		cameraPosition = defaultCamera
		onMapReady(map!!)
	}

	private fun onMenuClick(view: View)
	{
		(context as BottomNavigationActivity).openMenu()
	}

	private fun onNearbyClick(view: View)
	{
		// Gather ids of the plotted markers
		val nearbyList = ArrayList<String>()
		// The list holds only markers in the current view, because loadPlots rebuilds plotMarkers
		// on each camera idle. HashSet iteration order is not defined.
		for (marker in plotMarkers)
		{
			val id = marker.tag
			nearbyList.add(id as String)
		}

		val fragment = LocationsFragment()
		fragment.setLocationIds(nearbyList.toTypedArray())

		// Update fragment
		(context as BottomNavigationActivity).pushFragment(fragment, true, TorteTor.getLocalizedString(context, "Nearby"), true)
	}

	private fun onStarredClick(view: View)
	{
		val fragment = LocationsFragment()
		fragment.showStarred()
		(context as BottomNavigationActivity).pushFragment(fragment, true, TorteTor.getLocalizedString(context, "StarredLocations"), true)
	}

	private fun onSearchClick(view: View)
	{
		val fragment = SearchFragment()
		(context as BottomNavigationActivity).pushFragment(fragment, true, "Search", true)
	}

	private fun reloadPlots()
	{
		loadPlots()
	}

	private fun saveCameraPosition()
	{
		cameraPosition = map!!.cameraPosition
	}

	private fun showPurchasePrompt()
	{
		val activity = getActivity()
		// Nothing runs when getActivity() returns null.
		activity?.runOnUiThread { launchPurchasePopup() }
	}

	private fun launchPurchasePopup()
	{
		// The extra is always true here.
		val intent = Intent(activity, PurchasePopupActivity::class.java)
		intent.putExtra("isDark", true)
		startActivity(intent)
	}

	private fun enableLocationLayer()
	{
		val activity = getActivity()
		activity?.runOnUiThread { setLocationUi() }
	}

	private fun setLocationUi()
	{
		map?.uiSettings?.isMyLocationButtonEnabled = true
		map?.uiSettings?.isTiltGesturesEnabled = false
		map?.uiSettings?.isRotateGesturesEnabled = false
	}

	private fun updateSelectedMarkerIcon()
	{
		if (selectedMarker == null)
		{
			return
		}

		// Restores the marker's normal icon, starred or default, and then clears the selection so
		// the next tap starts fresh.
		val tagId = selectedMarker?.tag
		if (tagId is String && starredIds[tagId] != null)
		{
			selectedMarker?.setIcon(BitmapDescriptorFactory.fromResource(DrawableIds.markerStarred))
		}
		else
		{
			selectedMarker?.setIcon(BitmapDescriptorFactory.fromResource(DrawableIds.markerDefault))
		}

		selectedMarker = null
	}
	
	private fun resetSelection()
	{
		updateSelectedMarkerIcon()
	}

	private fun loadPlots()
	{
		// Reloaded on every pass, so starring done on other screens shows up the next time the
		// camera goes idle.
		loadStarredIds() // Load starred locations

		// Define bounds
		val bounds = map!!.projection.visibleRegion
		val farLeft = bounds.farLeft
		val nearRight = bounds.nearRight
		var rightLongitude = nearRight.longitude
		// Handle 180 flip
		var difference = 0.0
		// The view crosses the antimeridian. For example, farLeft 170 and nearRight -170 give
		// rightLongitude 190, and a plot at -175 is shifted to 185, which falls inside 170..190.
		if (nearRight.longitude < farLeft.longitude)
		{
			difference = 360.0
			// Kept apart from nearRight: a LatLng wraps its longitude back into -180..180.
			rightLongitude = nearRight.longitude + difference
		}

		// Remove old

		for (marker in plotMarkers)
		{
			marker.remove()
		}
		plotMarkers.clear()
		plottedIds.clear()
		// The removed markers take the selection with them, so no icon needs restoring.
		selectedMarker = null

		// Read plot data once
		if (plotLines.isEmpty())
		{
			val stream = requireActivity().application.assets.open("plots.txt")
			val text = stream.bufferedReader().use { it.readText() }
			plotLines = text.split("\n").toTypedArray()
		}

		for (line in plotLines)
		{
			// The cap counts only markers placed in view, taken in file order, so later lines in
			// plots.txt can be left out in a crowded view.
			if (plotMarkers.size >= maxPlots)
			{
				break
			}

			val items = line.split("|")
			if (items.size != 3)
			{
				continue
			}

			// Remove plots outside of bounds
			val latitude = items[1].toDouble()
			var longitude = items[2].toDouble()
			if (difference != 0.0 && longitude < 0)
			{
				longitude += difference
			}

			// Tilt is turned off in setLocationUi, so farLeft holds the top latitude and nearRight
			// the bottom.
			if (latitude > farLeft.latitude || latitude < nearRight.latitude)
			{
				continue
			}

			if (longitude < farLeft.longitude || longitude > rightLongitude)
			{
				continue
			}
			if (plottedIds[items[0]] != null)
			{
				continue
			}

			// Add marker to map
			val options = MarkerOptions().position(LatLng(items[1].toDouble(), items[2].toDouble()))
			if (starredIds[items[0]] != null)
			{
				options.icon(BitmapDescriptorFactory.fromResource(DrawableIds.markerStarred))
			}
			else
			{
				options.icon(BitmapDescriptorFactory.fromResource(DrawableIds.markerDefault))
			}
			// Fade original plot markers if not subscribed
			if (items[0].subSequence(items[0].lastIndex - 2, items[0].length - 1).toString().toInt() % 3 == 0 && !TorteTor.isSubscribed())
			{
				options.alpha(0.3f)
			}
			// The marker's alpha, 0.3 or the default 1.0, decides later in onMarkerClick whether a
			// tap opens the page or the purchase prompt.
			val marker = map!!.addMarker(options)!!
			marker.tag = items[0]

			// Add to list of plotted within bounds
			plotMarkers.add(marker)
			plottedIds[items[0]] = true
		}
	}

	private fun loadStarredIds()
	{
		starredIds.clear()
		// Starred ids are stored as one pipe-separated shared string.
		val idList = TorteTor.getSharedString("starred_locations", "")
		for (id in idList.split("|"))
		{
			starredIds[id] = true
		}
	}

	private fun onPermissionResult(results: Map<String, Boolean>)
	{
		// One granted permission, fine or coarse, is enough to fetch a location. If none is
		// granted, including an empty result, the map falls back to the default camera.
		for (granted in results.values)
		{
			if (granted)
			{
				LocationFetcher.fetch(this)
				return
			}
		}
		val activity = getActivity()
		activity?.runOnUiThread { resetCameraDefault() }
	}

	private fun resetCameraDefault()
	{
		cameraPosition = defaultCamera
		onMapReady(map!!)
	}

	private fun notifyLocationUnavailable()
	{
		val activity = getActivity()
		activity?.runOnUiThread { doNothing() }
	}

	private fun doNothing()
	{
		// Nothing
	}

	override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View?
	{

		// Inflate the layout for this fragment
		val view = inflater.inflate(LayoutIds.fragmentMaps, parent, false)

		// Listeners
		val mapFragment = childFragmentManager.findFragmentById(ViewIds.map) as? SupportMapFragment
		// onMapReady is called later, once the map is ready. Until then map stays null.
		mapFragment?.getMapAsync(this)

		val menuButton = view.findViewById<ImageButton>(ViewIds.menuButton)
		menuButton.setOnClickListener { onMenuClick(it) }

		val nearbyButton = view.findViewById<ImageButton>(ViewIds.nearbyButton)
		nearbyButton.setOnClickListener { onNearbyClick(it) }

		val starredButton = view.findViewById<ImageButton>(ViewIds.starredButton)
		starredButton.setOnClickListener { onStarredClick(it) }

		val searchBar = view.findViewById<View>(ViewIds.searchBar)
		searchBar.setOnClickListener { onSearchClick(it) }
		
		// Add ad banner
		adContainer = view.findViewById(ViewIds.adContainer)
		val adView = AdView(requireContext())
		adView.setAdSize(AdSize.BANNER) // Set banner size
		adView.setAdUnitId(TorteTor.clientSecret) // Set ad id
		// The ad unit id comes from TorteTor, and the banner is loaded as soon as the view is
		// built.
		adContainer!!.addView(adView)
		val adRequest = AdRequest.Builder().build()
		adView.loadAd(adRequest)

		return view
	}

	override fun onDestroy()
	{
		super.onDestroy()

		// Make bottom navigation bar visible
		(activity as BottomNavigationActivity).bottomNavigation.visibility = View.VISIBLE
	}

	override fun onFailed()
	{
		// No location to show: the map opens at the default camera, as when the permission is denied.
		val activity = getActivity()
		activity?.runOnUiThread { resetCameraDefault() }
	}

	override fun onLocation(latitude: Float, longitude: Float, city: String?, subregion: String?, region: String?, country: String?)
	{
		// cameraPosition is non-null when onMapReady reruns, so the permission branch is skipped.
		cameraPosition = CameraPosition(LatLng(latitude.toDouble(), longitude.toDouble()), 10.0f, 0.0f, 0.0f)
		val activity = getActivity()
		// Google Maps calls must run on the main thread, so onMapReady is posted to it.
		activity?.runOnUiThread { onMapReady(map!!) }
	}

	override fun onResume()
	{
		super.onResume()

		// Hide bottom navigation bar
		(activity as BottomNavigationActivity).bottomNavigation.visibility = View.GONE
	}

	/**
	 * Callback for marker taps
	 */
	override fun onMarkerClick(marker: Marker): Boolean
	{
		// Markers at full opacity open the location page
		if (marker.alpha == 1.0f)
		{ // Launch a new fragment for the selected location

			// Puts the previously selected marker's icon back before this marker takes the
			// selected icon.
			resetSelection()
			marker.setIcon(BitmapDescriptorFactory.fromResource(DrawableIds.markerSelected))
			selectedMarker = marker
			val fragment = PageFragment()
			fragment.locationId = marker.tag as String
			(context as BottomNavigationActivity).pushFragment(fragment, true, "", true)

			// Returning true consumes the tap, so the map skips its default behaviour of centring
			// the camera and opening an info window.
			return true
		}
		
		val activity = requireActivity()

		// Otherwise show dialog to subscribe
		TorteTor.showConfirmDialog(activity, "MapUnsubscribed") { showPurchasePrompt() }

		return true
	}

	override fun onMapReady(googleMap: GoogleMap)
	{
		map = googleMap
		// onMapReady runs again after permission or location callbacks, so listeners and settings
		// are reapplied each time.
		map!!.setOnMarkerClickListener(this)

		// Enable location layer
		if (TorteTor.isLoggedIn())
		{
			enableLocationLayer()
		}
		else
		{
			notifyLocationUnavailable()
		}
		
		// Move map to desired location
		if (cameraPosition == null)
		{
			if (LocationFetcher.hasLocationPermission(activity))
			{
				// getLastLocation gives the starting point, at zoom 10, when permission is already
				// granted.
				cameraPosition = CameraPosition(LocationFetcher.getLastLocation(), 10.0f, 0.0f, 0.0f)
			}
			else if (!locationPermissionRequested)
			{
				// Set before launching so later runs of onMapReady never ask again. The early return leaves
				// the map unconfigured until a permission or location callback sets cameraPosition
				// and reruns onMapReady.
				locationPermissionRequested = true
				permissionLauncher.launch(arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"))
				return
			}
		}
		map?.mapType = mapType
		map?.setMaxZoomPreference(maxZoomLevel)
		map?.setMinZoomPreference(minZoomLevel)
		map!!.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition!!))
		// Set event listeners
		map?.setOnCameraIdleListener { reloadPlots() }
		map?.setOnCameraMoveListener { saveCameraPosition() }
		if (plotMarkers.size == 0)
		{
			// Covers the first load before any camera idle event. Later reruns of onMapReady leave
			// the existing markers alone.
			loadPlots()
		}
	}

	companion object
	{
		private var defaultCenter = LatLng(37.09024, -95.712891)
		private var defaultCamera = CameraPosition(defaultCenter, 1.0f, 0.0f, 0.0f)
		
		// Limits the number of markers added in one pass of loadPlots.
		private var maxPlots = 100 // Maximum number of plots to plot on map
		
		// Applied to the map as zoom preferences in onMapReady. The default camera uses the
		// minimum zoom of 1.
		private var maxZoomLevel = 15.0f // Maximum zoom level of map
		private var minZoomLevel = 1.0f // Minimum zoom level of map
	}
}
