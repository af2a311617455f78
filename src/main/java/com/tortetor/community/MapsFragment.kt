package com.tortetor.community

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.fragment.app.o_2
import comments.LocationListFragment
import app.comments.PageFragment
import app.resources.ids.DrawableIds
import app.resources.ids.LayoutIds
import app.resources.ids.ViewIds
import com.tortetor.billing.PurchasePopupActivity
import com.tortetor.ui.BottomNavigationActivity
import com.tortetor.utils.TorteTor
import com.tortetor.utils.LocationFetcher
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import f.b_2
import q3.c_2
import q3.e_2
import s3.d_2
import x2.f_2

/**
 * Fragment showing location plots on a map
**/

class MapsFragment : o_2(), e_2, LocationFetcher.Callback, c_2.c_3
{
	private var adContainer: FrameLayout? = null

	var cameraPosition: CameraPosition? = null
	private var locationPermissionRequested = false

	private var map: c_2? = null

	private var selectedMarker: d_2? = null

	private var mapType = 1 // Type of map

	var center: LatLng = defaultCenter

	// Plot markers
	private val plotMarkers = HashSet<d_2>()
	private val plottedIds = HashMap<String, Boolean>()

	private val permissionLauncher = L1(b_2()) { results ->
		onPermissionResult(results)
	}

	private val starredIds = HashMap<String, Boolean>()
	private var plotLines = arrayOf<String>()

	private fun resetCamera()
	{
		cameraPosition = defaultCamera
		u(map!!)
	}

	private fun onMenuClick(view: View)
	{
		(M() as BottomNavigationActivity).openMenu()
	}

	private fun onNearbyClick(view: View)
	{
		// Gather ids of the plotted markers
		val nearbyList = ArrayList<String>()
		// Holds at most maxPlots ids, since loadPlots caps plotMarkers.
		for (marker in plotMarkers)
		{
			val id = marker.b()
			nearbyList.add(id as String)
		}

		val fragment = LocationListFragment()
		fragment.setLocationIds(nearbyList.toTypedArray())

		// Update fragment
		(M() as BottomNavigationActivity).pushFragment(fragment, true, TorteTor.getLocalizedString(M(), "Nearby"), true)
	}

	private fun onStarredClick(view: View)
	{
		val fragment = LocationListFragment()
		fragment.showStarred()
		(M() as BottomNavigationActivity).pushFragment(fragment, true, TorteTor.getLocalizedString(M(), "StarredLocations"), true)
	}

	private fun onSearchClick(view: View)
	{
		val fragment = SearchFragment()
		(M() as BottomNavigationActivity).pushFragment(fragment, true, "Search", true)
	}

	private fun reloadPlots()
	{
		loadPlots()
	}

	private fun saveCameraPosition()
	{
		cameraPosition = map!!.b()
	}

	private fun showPurchasePrompt()
	{
		val activity = F()
		// Nothing runs when F() returns null.
		activity?.runOnUiThread { launchPurchasePopup() }
	}

	private fun launchPurchasePopup()
	{
		val intent = Intent(F(), PurchasePopupActivity::class.java)
		intent.putExtra("isDark", true)
		a2(intent)
	}

	private fun enableLocationLayer()
	{
		val activity = F()
		activity?.runOnUiThread { setLocationUi() }
	}

	private fun setLocationUi()
	{
		map?.d()?.a(true)
		map?.d()?.c(false)
		map?.d()?.b(false)
	}

	private fun updateSelectedMarkerIcon()
	{
		if (selectedMarker == null)
		{
			return
		}

		val tagId = selectedMarker?.b()
		if (tagId is String && starredIds[tagId] != null)
		{
			selectedMarker?.d(s3.c_2.a(DrawableIds.markerStarred))
		}
		else
		{
			selectedMarker?.d(s3.c_2.a(DrawableIds.markerDefault))
		}

		// Cleared after restoring the icon, so a second call does nothing.
		selectedMarker = null
	}
	
	private fun resetSelection()
	{
		updateSelectedMarkerIcon()
	}

	private fun loadPlots()
	{
		loadStarredIds() // Load starred locations

		// Define bounds
		val bounds = map!!.c().a()
		val farLeft = bounds.r
		var nearRight = bounds.q
		// Handle 180 flip
		var difference = 0.0
		// The right edge is below the left edge only when the view crosses longitude 180, so it is
		// moved up by 360.
		if (nearRight.q < farLeft.q)
		{
			difference = 360.0
			nearRight = LatLng(nearRight.p, nearRight.q + difference)
		}

		// Remove old

		for (marker in plotMarkers)
		{
			marker.c()
		}
		plotMarkers.clear()
		// Cleared together with plotMarkers so both always describe the same set.
		plottedIds.clear()
		// The selected marker was just removed from the map, so its reference is dropped.
		selectedMarker = null

		// Read plot data once
		if (plotLines.isEmpty())
		{
			// The split always yields at least one element, so the asset is read once and reused
			// on every reload.
			val stream = N1().application.assets.open("plots.txt")
			val text = stream.bufferedReader().use { it.readText() }
			plotLines = text.split("\n").toTypedArray()
		}

		for (line in plotLines)
		{
			// Checked before parsing, so only the first maxPlots in-bounds lines in file order are
			// plotted.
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
			// Across the dateline only negative longitudes are shifted, matching the shifted right
			// edge. For example, edges 170..-170 become 170..190, and a plot at -175 is tested as
			// 185. The marker itself is placed at the unshifted coordinates.
			if (difference != 0.0 && longitude < 0)
			{
				longitude += difference
			}

			if (latitude > farLeft.p || latitude < nearRight.p)
			{
				continue
			}

			if (longitude < farLeft.q || longitude > nearRight.q)
			{
				continue
			}
			// Duplicate ids keep only the first in-bounds line.
			if (plottedIds[items[0]] != null)
			{
				continue
			}

			// Add marker to map
			val options = s3.e_2().L(LatLng(items[1].toDouble(), items[2].toDouble()))
			if (starredIds[items[0]] != null)
			{
				options.H(s3.c_2.a(DrawableIds.markerStarred))
			}
			else
			{
				options.H(s3.c_2.a(DrawableIds.markerDefault))
			}
			// Fade original plot markers if not subscribed
			if (items[0].subSequence(items[0].lastIndex - 2, items[0].length - 1).toString().toInt() % 3 == 0 && !TorteTor.isSubscribed())
			{
				// Faded when the two characters before the id's last character form a number
				// divisible by 3 and the user isn't subscribed. For example, "x1214" reads "21",
				// and 21 % 3 = 0. An id needs at least three characters, with those two numeric,
				// or toInt throws.
				options.e(0.3f)
			}
			val marker = map!!.a(options)!!
			marker.e(items[0])

			// Add to list of plotted within bounds
			plotMarkers.add(marker)
			plottedIds[items[0]] = true
		}
	}

	private fun loadStarredIds()
	{
		starredIds.clear()
		val idList = TorteTor.getSharedString("starred_locations", "")
		// Ids are stored as one "|"-separated string. Having a key at all marks a location as
		// starred.
		for (id in idList.split("|"))
		{
			starredIds[id] = true
		}
	}

	private fun onPermissionResult(results: Map<String?, Boolean>)
	{
		// Either permission, fine or coarse, is enough to request a location.
		for (granted in results.values)
		{
			if (granted)
			{
				LocationFetcher.requestLocation(this)
				return
			}
		}
		val activity = F()
		activity?.runOnUiThread { resetCameraDefault() }
	}

	private fun resetCameraDefault()
	{
		cameraPosition = defaultCamera
		u(map!!)
	}

	private fun notifyLocationUnavailable()
	{
		val activity = F()
		activity?.runOnUiThread { doNothing() }
	}

	private fun doNothing()
	{
		// Nothing
	}

	override fun O0(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View?
	{

		// Inflate the layout for this fragment
		val view = inflater.inflate(LayoutIds.fragmentMaps, parent, false)

		// Listeners
		val mapFragment = L().i0(ViewIds.map) as? SupportMapFragment
		mapFragment?.e2(this)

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
		val adView = x2.h_2(O1())
		adView.setAdSize(x2.g_2.k) // Set banner size
		adView.setAdUnitId(TorteTor.clientSecret) // Set ad id
		adContainer!!.addView(adView)
		val adRequest = f_2.a_2().c()
		adView.b(adRequest)

		return view
	}

	override fun P0()
	{
		super.P0()

		// Make bottom navigation bar visible
		(F() as BottomNavigationActivity).bottomNavigation.visibility = View.VISIBLE
	}

	override fun onLocationFailed()
	{
	}

	override fun onLocationReceived(latitude: Float, longitude: Float, pluscode: String?, city: String?, state: String?, country: String?)
	{
		// cameraPosition is non-null when u reruns, so the permission branch is skipped.
		cameraPosition = defaultCamera
		val activity = F()
		activity?.runOnUiThread { resetCamera() }
	}

	override fun i1()
	{
		super.i1()

		// Hide bottom navigation bar
		(F() as BottomNavigationActivity).bottomNavigation.visibility = View.GONE
	}

	/**
	 * Callback for marker taps
	 */
	override fun t(marker: d_2): Boolean
	{
		// Markers at full opacity open the location page
		if (marker.a() == 1.0f)
		{ // Launch a new fragment for the selected location

			// Restores the previous selection's icon before this marker takes the selected icon.
			resetSelection()
			marker.d(s3.c_2.a(DrawableIds.markerSelected))
			selectedMarker = marker
			val fragment = PageFragment()
			fragment.locationId = marker.b() as String
			(M() as BottomNavigationActivity).pushFragment(fragment, true, "", true)

			return true
		}
		
		// Faded markers (alpha 0.3 from loadPlots) offer a subscription instead of opening the
		// page.
		val activity = N1()

		// Otherwise show dialog to subscribe
		TorteTor.showConfirmDialog(activity, "MapUnsubscribed") { showPurchasePrompt() }

		return true
	}

	override fun u(googleMap: c_2)
	{
		map = googleMap
		map!!.k(this)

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
			if (LocationFetcher.hasLocationPermission(F()))
			{
				cameraPosition = CameraPosition(LocationFetcher.getLastLocation(), 10.0f, 0.0f, 0.0f)
			}
			else if (!locationPermissionRequested)
			{
				// Set before launching so later runs of u never ask again. The early return leaves
				// the map unconfigured until a permission or location callback sets cameraPosition
				// and reruns u.
				locationPermissionRequested = true
				permissionLauncher.a(arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"))
				return
			}
		}
		map?.f(mapType)
		map?.g(minZoomLevel)
		map?.h(maxZoomLevel)
		map!!.e(q3.b_2.a(cameraPosition!!))
		// Set event listeners
		map?.i { reloadPlots() }
		map?.j { saveCameraPosition() }
		// Markers load here only on first setup. After that, the reloadPlots callback refreshes
		// them.
		if (plotMarkers.size == 0)
		{
			loadPlots()
		}
	}

	companion object
	{
		private var defaultCenter = LatLng(37.09024, -95.712891)
		private var defaultCamera = CameraPosition(defaultCenter, 1.0f, 0.0f, 0.0f)
		
		private var maxPlots = 100 // Maximum number of plots to plot on map
		
		private var minZoomLevel = 15.0f // Minimum zoom level of map
		private var maxZoomLevel = 1.0f // Maximum zoom level of map
	}
}
