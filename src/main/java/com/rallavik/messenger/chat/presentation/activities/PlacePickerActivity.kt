/*
 * Lets the user choose a location on a map and hands it back to the caller as a Place extra named
 * "place" with RESULT_OK. onCreate creates the Places and fused-location clients, checks the
 * location providers, wires the toolbar, list and buttons, then asks for the map. onMapReady
 * installs the camera, marker and info-window listeners, loads nearby place likelihoods into both
 * the list and map markers, and fetches the last known location. Each time the camera stops, the
 * map center becomes the selected point; it is reverse-geocoded on a worker thread into placeName
 * and placeAddress and then shown in the info panel. The fullscreen button, tracked by
 * markerVisible, switches between a current-location mode (blue dot, place list) and a pin mode
 * (center pin, selected-point panel).
 */
package com.rallavik.messenger.chat.presentation.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.PlaceLikelihood
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.chat.adapter.PlaceLikelihoodAdapter
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.orhanobut.logger.Logger
import java.util.Locale
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener

/**
 * Implements OnMapReadyCallback so the getMapAsync call in onCreate delivers the map to
 * onMapReady. Until then googleMap is null, and the null-safe calls on it do nothing.
 */
class PlacePickerActivity : AppCompatActivity(), OnMapReadyCallback {

    private var googleMap: GoogleMap? = null
    /**
     * The point under the map center, updated in onCameraIdle and by fetchLastLocation. It starts
     * at 0.0, 0.0, so the first moveCamera in onMapReady targets that point unless a fix arrives
     * earlier.
     */
    private var selectedLatitude = 0.0
    private var selectedLongitude = 0.0
    /**
     * Device position from the last successful fetch; the my-location and fullscreen buttons
     * animate the camera back to it.
     */
    private var currentLatitude = 0.0
    private var currentLongitude = 0.0
    /**
     * Result of the latest reverse geocode. The info_layout click returns a place only while this
     * is non-null, and reverseGeocode sets it to null when the geocoder throws.
     */
    private var addresses: List<Address>? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var placesClient: PlacesClient? = null
    private var currentLocation: Location? = null
    private var selectedMarker: Marker? = null
    private var placesAdapter: PlaceLikelihoodAdapter? = null
    /**
     * True while the center pin and the selected-point panel are shown; only the two buttons in
     * onCreate change it.
     */
    private var markerVisible: Boolean = false
    /**
     * Written by reverseGeocode on the worker thread and read by showPlaceDetails on the UI
     * thread. Both fields are reset to empty when geocoding finds nothing or fails.
     */
    private var placeName = ""
    private var placeAddress = ""



    /**
     * Shows at most one non-cancelable dialog: the GPS one when GPS is off, otherwise the network
     * one when the network provider is off. Either OK button opens the system location settings
     * and finishes this activity without setting a result.
     */
    private fun checkLocationProviders() {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        var gps_enabled = false
        var network_enabled = false
        // An exception from isProviderEnabled leaves the flag false, so that provider is treated
        // as off.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
        }

        if (!gps_enabled) {
            val alertDialog: AlertDialog = AlertDialog.Builder(this).create()
            alertDialog.setTitle(getString(R.string.disable_gps))
            alertDialog.setMessage(getString(R.string.show_setting_location))
            alertDialog.setCancelable(false)
            alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                getString(R.string.ok),
                DialogInterface.OnClickListener { dialog, _ ->
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    this.finish()
                    dialog.dismiss()
                }
            )
            alertDialog.show()
        } else if (!network_enabled) {
            val alertDialog: AlertDialog = AlertDialog.Builder(this).create()
            alertDialog.setMessage(getString(R.string.DialogsFragmentNoConnectionModeInternet))
            alertDialog.setCancelable(false)
            alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                getString(R.string.ok),
                DialogInterface.OnClickListener { dialog, _ ->
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    this.finish()
                    dialog.dismiss()
                }
            )
            alertDialog.show()
        }
    }

    /**
     * The handlers below read name (marker titles) and address plus LatLng (the returned Place)
     * from each place.
     */
    private val placeFields = listOf(
        Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG
    )

    /**
     * Built once when the activity is constructed and used by the findCurrentPlace call in
     * onMapReady.
     */
    private val placeRequest = FindCurrentPlaceRequest.builder(placeFields).build()

    /**
     * Maps the value marker.getId() returns for each added marker to the likelihood that produced it.
     * It is filled only when findCurrentPlace succeeds; otherwise marker taps and info-window
     * clicks find nothing and do nothing.
     */
    private val likelihoodsById = HashMap<String, PlaceLikelihood>()

    /**
     * Called from the AsyncTask worker in onCameraIdle. Geocoder.getFromLocation blocks, so this
     * has to stay off the main thread.
     */
    private fun geocodeSelectedLocation() {
        reverseGeocode(selectedLatitude, selectedLongitude)
    }

    /**
     * Reads the fused provider's cached last location. The listener is bound to this activity, so
     * it is removed when the activity stops. A successful task with a null result changes nothing,
     * and a failed task only disables the map's my-location button. When fusedLocationClient is
     * null, nothing happens.
     */
    private fun fetchLastLocation() {
        val locationTask = fusedLocationClient?.lastLocation
        locationTask?.addOnCompleteListener(this, object : OnCompleteListener<Location> {
            override fun onComplete(task: Task<Location>) {
                if (task.isSuccessful) {
                    currentLocation = task.result
                    if (currentLocation != null) {
                        currentLatitude = currentLocation!!.latitude
                        currentLongitude = currentLocation!!.longitude
                        selectedLatitude = currentLocation!!.latitude
                        selectedLongitude = currentLocation!!.longitude
                        // On a fix, both the current and the selected coordinates take the fix,
                        // and the camera jumps there at zoom 18. The camera-idle handler then
                        // geocodes that point.
                        googleMap?.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(
                                    currentLocation!!.latitude,
                                    currentLocation!!.longitude
                                ), 18f
                            )
                        )
                        // Labels and arms the current-location panel, now that currentLocation is
                        // non-null.
                        refreshCurrentLocationInfo()
                    }
                } else {
                    googleMap?.uiSettings?.setMyLocationButtonEnabled(false)
                }
            }
        })
    }

    // Keeps the second and third comma-separated parts of an address line
    private fun shortenAddress(oldAdress: String): String {
        // Example: "Main St 5, Old Town, Springfield" splits into three parts and gives " Old
        // Town, Springfield". A line with two parts gives its second part, and a line without
        // commas comes back whole. The leading space is kept here, which is why reverseGeocode
        // trims the result.
        val splits: List<String> = oldAdress.split(",")
        return if (splits.size >= 3) {
            splits[1] + "," + splits[2]
        } else if (splits.size == 2) {
            splits[1]
        } else {
            splits[0]
        }
    }

    /**
     * Sets the current-location panel's labels and its click. The click captures l, so it returns
     * the location known at this call even if currentLocation changes later. The address, however,
     * is read from placeAddress at click time.
     */
    private fun refreshCurrentLocationInfo() {
        val l = currentLocation
        if (l != null) {
            findViewById<TextView>(ViewIds.text_view_place_name_current).text = getString(R.string.location_message_send_your_location);
            findViewById<TextView>(ViewIds.text_view_place_address_current).text = getString(R.string.location_message_accurate);

            findViewById<FrameLayout>(ViewIds.info_layout_current)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val placeResult = Intent()
                        val placeBuilder = Place.builder()
                        placeBuilder.setLatLng(LatLng(l.latitude, l.longitude))
                        placeBuilder.setAddress(placeAddress)
                        placeResult.putExtra("place", placeBuilder.build())
                        setResult(Activity.RESULT_OK, placeResult)
                        finish()
                    }
                })
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_picker)
        // Places has to be initialized before Places.createClient is called below.
        Places.initialize(applicationContext, "YOUR_PLACES_API_KEY")
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        placesClient = Places.createClient(this)
        // Runs before the map is ready; OK on the dialog it may show finishes the activity.
        checkLocationProviders()
        findViewById<Toolbar>(ViewIds.toolbar).title = getString(R.string.send_location)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.setDisplayShowHomeEnabled(true);

        val placesLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.placesRecyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.placesRecyclerView).setMotionEventSplittingEnabled(false)
        findViewById<RecyclerView>(ViewIds.placesRecyclerView).layoutManager = placesLayoutManager
        // getMapAsync later calls onMapReady on the main thread; the cast throws if R.id.map is
        // not a SupportMapFragment.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        // The selected-point panel returns the map-center coordinates and placeAddress. Before the
        // first geocode, or after one that threw, addresses is null and the tap is ignored. An
        // empty geocoder result still passes this check and returns an empty address.
        findViewById<FrameLayout>(ViewIds.info_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (addresses != null) {
                    val placeResult = Intent()
                    val placeBuilder = Place.builder()
                    placeBuilder.setLatLng(
                        LatLng(
                            selectedLatitude,
                            selectedLongitude
                        )
                    )
                    placeBuilder.setAddress(placeAddress)
                    placeResult.putExtra("place", placeBuilder.build())
                    setResult(Activity.RESULT_OK, placeResult)
                    finish()
                }
            }
        })

        // Leaves pin mode. It hides the pin, restores the fullscreen icon, turns on the blue dot,
        // and animates back to the last fetched position at zoom 18. The steps match the first
        // branch of the fullscreen toggle, so markerVisible stays consistent whichever button is
        // used.
        findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(ViewIds.my_location_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<ImageView>(ViewIds.marker_image_view).visibility = View.GONE

                findViewById<ImageView>(ViewIds.marker_shadow_image_view).visibility = View.GONE
                findViewById<FloatingActionButton>(ViewIds.my_location_fullscreen)
                    .setImageResource(com.rallavik.messenger.R.drawable.ic_fullscreen_white_48dp)
                googleMap?.setMyLocationEnabled(true)
                googleMap?.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            currentLatitude,
                            currentLongitude
                        ), 18f
                    )
                )
                markerVisible = false
                findViewById<FrameLayout>(ViewIds.info_layout_current).visibility = View.VISIBLE
                findViewById<FrameLayout>(ViewIds.info_layout).visibility = View.GONE
                findViewById<RecyclerView>(ViewIds.placesRecyclerView).visibility = View.VISIBLE
            }
        })



        // Switches mode based on markerVisible. The two branches set opposite visibility for the
        // pin, its shadow, the two info panels and the place list.
        findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(ViewIds.my_location_fullscreen).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                if (markerVisible) {
                    findViewById<ImageView>(ViewIds.marker_image_view).visibility = View.GONE

                    findViewById<ImageView>(ViewIds.marker_shadow_image_view).visibility = View.GONE
                    findViewById<FloatingActionButton>(ViewIds.my_location_fullscreen)
                        .setImageResource(R.drawable.ic_fullscreen_white_48dp)
                    googleMap?.setMyLocationEnabled(true)
                    googleMap?.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                currentLatitude,
                                currentLongitude
                            ), 18f
                        )
                    )
                    markerVisible = false
                    findViewById<FrameLayout>(ViewIds.info_layout_current).visibility = View.VISIBLE
                    findViewById<FrameLayout>(ViewIds.info_layout).visibility = View.GONE
                    findViewById<RecyclerView>(ViewIds.placesRecyclerView).visibility = View.VISIBLE
                } else {
                    findViewById<FloatingActionButton>(ViewIds.my_location_fullscreen)
                        .setImageResource(R.drawable.ic_fullscreen_exit_white_48dp)
                    // In pin mode the my-location layer is off, so the center pin is the only
                    // location indicator on the map.
                    googleMap?.setMyLocationEnabled(false)
                    findViewById<ImageView>(ViewIds.marker_image_view).visibility = View.VISIBLE

                    findViewById<ImageView>(ViewIds.marker_shadow_image_view).visibility = View.VISIBLE
                    markerVisible = true
                    findViewById<FrameLayout>(ViewIds.info_layout_current).visibility = View.GONE
                    findViewById<FrameLayout>(ViewIds.info_layout).visibility = View.VISIBLE
                    findViewById<RecyclerView>(ViewIds.placesRecyclerView).visibility = View.GONE
                }
            }
        })
    }



    /**
     * Inflates the menu that holds refresh_location; returning true makes it visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu);
        val inflater = menuInflater

        inflater.inflate(R.menu.menu_location, menu)
        return true
    }


    /**
     * Home acts like Back, and refresh re-reads the last location, which also re-centers the
     * camera. Both cases still return the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.refresh_location -> {
                fetchLastLocation()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The caller receives the picked Place in onActivityResult under the "place" extra, with the
     * requestCode passed here.
     */
    companion object Launcher {
        fun start(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, PlacePickerActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Draws the drawable at its intrinsic size, tinted with color, into a new ARGB bitmap for a
     * marker icon. If the resource cannot be loaded, it returns the default marker instead. It is
     * called for every added marker and on every marker tap.
     */
    private fun createMarkerIcon(
        @DrawableRes iconResId: Int,
        @ColorInt color: Int
    ): BitmapDescriptor {
        val d = ResourcesCompat.getDrawable(resources, iconResId, null)
        if (d != null) {
            val bitmap =
                Bitmap.createBitmap(d.intrinsicWidth, d.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            d.setBounds(0, 0, canvas.width, canvas.height)
            DrawableCompat.setTint(d, color)
            d.draw(canvas)
            return BitmapDescriptorFactory.fromBitmap(bitmap)
        }
        return BitmapDescriptorFactory.defaultMarker()
    }

    /**
     * Clears the selected-point panel and shows its spinner while a geocode is pending;
     * showPlaceDetails hides the spinner again.
     */
    private fun showPlaceLoading() {
        findViewById<TextView>(ViewIds.text_view_place_name).text = ""
        findViewById<TextView>(ViewIds.text_view_place_address).text = ""
        findViewById<TextView>(ViewIds.text_view_place_coordinates).text = ""
        findViewById<ProgressBar>(ViewIds.progress_bar_place).visibility = View.VISIBLE
    }

    override fun onMapReady(googleMap: GoogleMap) {

        this.googleMap = googleMap

        // Lifts the center pin 75 px when a camera move starts. The translationY check keeps the
        // lift from restarting if another move-start event fires while the pin is already off
        // zero.
        this.googleMap?.setOnCameraMoveStartedListener(object : GoogleMap.OnCameraMoveStartedListener {
            override fun onCameraMoveStarted(reason: Int) {
                if (findViewById<ImageView>(ViewIds.marker_image_view).translationY == 0f) {
                    findViewById<ImageView>(ViewIds.marker_image_view).animate().translationY(-75f)
                        .setInterpolator(
                            OvershootInterpolator()
                        ).setDuration(250).start()
                }
            }
        })

        // When the camera stops, the handler drops the pin, shows the spinner, and takes the
        // camera target as the selected point. It then geocodes on the AsyncTask executor and
        // posts the display back to the UI thread.
        googleMap.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                findViewById<ImageView>(ViewIds.marker_image_view).animate().translationY(0f)
                    .setInterpolator(
                        OvershootInterpolator()
                    ).setDuration(250).start()
                showPlaceLoading()
                googleMap.cameraPosition?.target?.let { target ->
                    selectedLatitude = target.latitude
                    selectedLongitude = target.longitude
                }
                AsyncTask.execute(object : Runnable {
                    override fun run() {
                        geocodeSelectedLocation()

                        // showPlaceDetails touches views, so it must run on the main thread. It
                        // reads the selected fields and place strings at the moment it runs.
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                showPlaceDetails(
                                    selectedLatitude,
                                    selectedLongitude,
                                    placeName,
                                    placeAddress
                                )
                            }
                        })
                    }

                })
            }
        })

        // First positioning at the selected coordinates, which are 0.0, 0.0 unless a fix arrived
        // first. fetchLastLocation at the end of this method moves the camera again once a fix is
        // known.
        googleMap?.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    selectedLatitude,
                    selectedLongitude
                ), 18f
            )
        )
        googleMap?.setMapType(GoogleMap.MAP_TYPE_NORMAL)

        // Resets the previously tapped marker to the unselected tint and gives the tapped one the
        // selected tint. It then passes the tapped marker's likelihood, if any, to the adapter.
        // Returning false keeps the map's default behavior of centering on the marker and opening
        // its info window.
        googleMap?.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                selectedMarker?.setIcon(
                    createMarkerIcon(
                        R.drawable.map_dot,
                        Color.parseColor("#a5d6a7")
                    )
                )
                selectedMarker = marker
                val icon = createMarkerIcon(R.drawable.map_dot, Color.parseColor("#f44336"))
                marker.setIcon(icon)
                val hMarker = likelihoodsById[marker.id]
                if (hMarker != null)
                    placesAdapter?.selectPlace(hMarker)
                return false
            }
        })

        // Because getInfoWindow returns null, the map keeps its default window frame and asks
        // getInfoContents for the inner view.
        googleMap?.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            override fun getInfoWindow(marker: Marker): View? {
               return null
            }

            // Shows the marker title, with a fixed "send this location" line in place of the
            // snippet set on the marker.
            override fun getInfoContents(marker: Marker): View? {

                val v = layoutInflater.inflate(
                    R.layout.custom_info_contents,
                    findViewById<ViewGroup>(R.id.map),
                    false
                )

                val title = v.findViewById<TextView>(R.id.title)
                title.text = marker.title

                val snippet = v.findViewById<TextView>(R.id.snippet)
                snippet.text = snippet.context.getString(R.string.send_this_location)

                v.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val likelihood = likelihoodsById[marker.id]
                        if (likelihood != null) {
                            val placeResult = Intent()
                            val placeBuilder = Place.builder()
                            placeBuilder.setLatLng(
                                LatLng(
                                    likelihood.place.latLng?.latitude ?: 0.0,
                                    likelihood.place.latLng?.longitude ?: 0.0
                                )
                            )
                            placeBuilder.setAddress(likelihood.place.address)
                            placeResult.putExtra(
                                "place",
                                placeBuilder.build()
                            )
                            setResult(RESULT_OK, placeResult)
                            this@PlacePickerActivity.finish()
                        }
                    }
                })

                return v
            }
        })


        // Issues one current-place query. On success, the likelihoods fill both the list and the
        // markers, and each marker id is recorded so marker taps can find their likelihood.
        if (placesClient != null) {
            val placeResult = placesClient?.findCurrentPlace(placeRequest)
            placeResult?.addOnSuccessListener(object :
                OnSuccessListener<FindCurrentPlaceResponse> {
                override fun onSuccess(response: FindCurrentPlaceResponse) {
                    val placeList = ArrayList<PlaceLikelihood>(response.placeLikelihoods)

                    // Tapping a list row returns that place's coordinates and address. A place
                    // with no LatLng is returned as 0.0, 0.0.
                    placesAdapter = PlaceLikelihoodAdapter(placeList) { likelihood ->
                        val placeResult = Intent()
                        val placeBuilder = Place.builder()
                        placeBuilder.setLatLng(
                            LatLng(
                                likelihood.place.latLng?.latitude ?: 0.0,
                                likelihood.place.latLng?.longitude ?: 0.0
                            )
                        )
                        placeBuilder.setAddress(likelihood.place.address)
                        placeResult.putExtra("place", placeBuilder.build())
                        setResult(Activity.RESULT_OK, placeResult)
                        this@PlacePickerActivity.finish()
                    }
                    val placesRecyclerView = findViewById<RecyclerView>(ViewIds.placesRecyclerView)
                    placesRecyclerView.adapter = placesAdapter

                    // Markers start in the unselected tint, and both the title and the snippet
                    // carry the place name. Only a marker the map actually returns is added to
                    // likelihoodsById.
                    for (placeLikelihood in placeList) {
                        if (placeLikelihood != null) {
                            val markerOptions = placeLikelihood.place.latLng?.let { latLng ->
                                MarkerOptions()
                                    .icon(
                                        createMarkerIcon(
                                            R.drawable.map_dot,
                                            Color.parseColor("#a5d6a7")
                                        )
                                    )
                                    .position(
                                        latLng
                                    )
                                    .title(
                                        placeLikelihood.place.name
                                    )
                                    .snippet(
                                        placeLikelihood.place.name
                                    )
                            }
                            val marker = googleMap.addMarker(markerOptions)
                            if (marker != null) {
                                likelihoodsById.put(marker.id, placeLikelihood)
                            }
                        }
                    }
                    // After loading, the blue dot is shown, but the map's built-in my-location
                    // button stays hidden; the activity's own my_location_button covers that.
                    googleMap?.uiSettings?.setMyLocationButtonEnabled(false)
                    googleMap?.setMyLocationEnabled(true)


                }

            })?.addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    // Only API errors are logged, with their status code. Any failure leaves the
                    // list without an adapter and the map without place markers.
                    if (exception is ApiException) {
                        val statusCode = (exception as ApiException).statusCode
                        Logger.e("Place not found: $statusCode")
                    }
                }

            })
        }
        // Called after the listeners are installed, so the camera jump on a fix reaches the idle
        // handler and triggers a geocode.
        fetchLastLocation()
    }


    private fun showPlaceDetails(lat: Double, lng: Double, name: String, address: String) {

        // If either coordinate is exactly -1.0, the panel is blanked and the spinner stays. Any
        // other pair, including 0.0, 0.0, is displayed. An empty name shows "Location not found".
        if (lat != -1.0 && lng != -1.0) {
            findViewById<ProgressBar>(ViewIds.progress_bar_place).visibility = View.INVISIBLE
            findViewById<TextView>(ViewIds.text_view_place_name).text =
                if (name.isEmpty()) "Location not found" else name
            findViewById<TextView>(ViewIds.text_view_place_address).text = address
            // Decimal-degree format; for example, 48.8584 and 2.2945 display as "48.8584, 2.2945".
            findViewById<TextView>(ViewIds.text_view_place_coordinates).text =
                Location.convert(lat, Location.FORMAT_DEGREES) + ", " + Location.convert(
                    lng,
                    Location.FORMAT_DEGREES
                )
        } else {
            findViewById<TextView>(ViewIds.text_view_place_name).text = ""
            findViewById<TextView>(ViewIds.text_view_place_address).text = ""
            findViewById<ProgressBar>(ViewIds.progress_bar_place).visibility = View.VISIBLE
        }
    }


    /**
     * Requests at most one address for the point. On a result, placeAddress gets the first address
     * line, and placeName gets its shortened, trimmed form. For example, "Main St 5, Old Town,
     * Springfield" gives the name "Old Town, Springfield". A null or empty result empties both
     * strings. An exception also sets addresses to null, so the selected-point panel ignores taps
     * until a later geocode succeeds.
     */
    private fun reverseGeocode(latitude: Double, longitude: Double) {
        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            addresses =
                geocoder.getFromLocation(
                    latitude,
                    longitude,
                    1
                ) // Here 1 represent max location result to returned

            if (addresses == null || addresses?.size == 0) {
                placeName = ""
                placeAddress = ""
            } else {
                placeAddress =
                    addresses!![0].getAddressLine(0)
                placeName = shortenAddress(placeAddress).trim()
            }
        } catch (ignored: Exception) {
            Log.e("PlacePickerActivity", ignored.message);
            placeName = ""
            placeAddress = ""
            addresses = null
        }
    }

}
