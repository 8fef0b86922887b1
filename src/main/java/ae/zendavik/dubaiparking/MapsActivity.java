package ae.zendavik.dubaiparking;

import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Lets the user pick a spot by GPS or by tapping the map, and lists nearby zones computed by the
 * page in the WebView. The chosen zone goes back to the caller as the "zone" extra with RESULT_OK.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener {

    private GoogleMap mMap;
    private LocationManager locationManager;
    Marker marker;
    TextView infoText;
    TextView zoneEmpty;
    ProgressBar zoneLoading;
    ListView zoneListView;
    SwitchCompat gpsSwitch;
    Location oldLocation;
    Boolean webReady;
    // Define a variable to hold the WebView object
    WebView myBrowser;
    private FirebaseAnalytics mFBA;
    String FCM = "";

    // This function loads functions from JavaScript for google zones API
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("test","onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Load the ui to the WebView object
        myBrowser = findViewById(R.id.webview);
        myBrowser.getSettings();
        MyJavaScriptInterface inter = new MyJavaScriptInterface(this);
        // The page calls back through the name "AndroidFunction", which reaches
        // MyJavaScriptInterface.zoneList.
        myBrowser.addJavascriptInterface(inter, "AndroidFunction");
        myBrowser.getSettings().setJavaScriptEnabled(true);
        // Marks the page ready when it finishes before any zones are asked for; getZones replaces
        // this client while it waits for the page.
        myBrowser.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                webReady = Boolean.TRUE;
            }
        });
        myBrowser.loadUrl("file:///android_asset/index.html");
        // getZones reads this flag to decide whether to call the page now or wait for
        // onPageFinished.
        webReady = Boolean.FALSE;

        // Define Location Service
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Set the toolbar as the action bar
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        // Display the back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Load google maps
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // drawMarker and centerMap use mMap, which is set only in onMapReady, so GPS is started
        // there and not here.
        mapFragment.getMapAsync(this);

        // Send Analytics event
        mFBA = FirebaseAnalytics.getInstance(this);
        // The event is logged whether or not the token request succeeds. On failure both halves
        // hold whatever FCM had before, initially empty strings.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    FCM = task.getResult().getToken();
                }
                Bundle params = new Bundle();
                params.putString("FCM1", FCM.substring(0, FCM.length() / 2));
                params.putString("FCM2", FCM.substring(FCM.length() / 2));
                mFBA.logEvent("map_opened", params);
            }
        });
    }

    @Override
    protected void onStop() {
        // Removes the location listener whenever the activity is no longer visible, and unchecks
        // the switch if it exists.
        super.onStop();
        // Function to stop the GPS
        stopGps();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.e("test", "onMapReady");
        mMap = googleMap;
        // This will draw a pin on the map if the user click it at any location and disable any running GPS
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                // A tapped point replaces the GPS position. GPS is stopped afterwards so later
                // fixes do not move the pin away from the tap.
                Location location = new Location("");
                location.setLatitude(point.latitude);
                location.setLongitude(point.longitude);
                drawMarker(location);
                stopGps();
                updateInfo(getString(R.string.gps3),R.color.colorGpsOff);
            }
        });

        // Function to start the GPS
        startGps();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("test", "onLocationChanged");
        drawMarker(location);
        centerMap(location, 15);
        updateInfo(getString(R.string.gps2),R.color.colorAccurate);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.e("test", "onProviderDisabled");
        stopGps();
        updateInfo(getString(R.string.gps4),R.color.colorGpsOff);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.e("test", "onProviderEnabled");
        startGps();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e("test", "onStatusChanged");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.e("test", "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        MenuItem item = menu.findItem(R.id.gps);
        item.setActionView(R.layout.switch_layout);
        gpsSwitch = item.getActionView()
                .findViewById(R.id.gpsSwitch);

        // The switch starts checked because onMapReady starts GPS. It is set before the listener
        // is attached, so this does not call startGps a second time.
        gpsSwitch.setChecked(true);
        gpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("test", "setOnCheckedChangeListener");
                if (isChecked) {
                    startGps();
                } else {
                    stopGps();
                }
            }
        });
        return true;
    }

    // Function to handle what happen if a menu item is selected, called when clicking the back arrow
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e("test", "onOptionsItemSelected");
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.gps:
                // Do nothing
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // This function turns on the GPS and starting updating the map every 3 seconds
    private void startGps() {
        Log.e("test", "startGps");
        // This will show if the user allowed Location serivce even if no application is using it
        Boolean gpsEnabled;
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // This will show the last location that was sabved (even from other apps) on the Android
        oldLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if(oldLocation != null){
            drawMarker(oldLocation);
            centerMap(oldLocation,15);
            updateInfo(getString(R.string.gps1),R.color.colorNotAccurate);
        } else {
            // Set the default location when no location exists
            Location location = new Location("Test");
            location.setLatitude(25.1974713);
            location.setLongitude(55.2719335);
            centerMap(location,10);
            updateInfo(getString(R.string.gps5),R.color.colorNoLocation);
        }
        // This will start the realtime GPS
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, this);
    }

    // This function turns off the GPS
    private void stopGps() {
        Log.e("test", "stopGps");
        locationManager.removeUpdates(this);
        // gpsSwitch is null until the menu is created. Unchecking it fires its listener, which
        // calls stopGps once more; on that call the switch is already unchecked, so it stops
        // there.
        if(gpsSwitch != null) {
            gpsSwitch.setChecked(false);
        }
    }

    // This function moves the pin on the Map to the selected location and calling the search function for nearest zones
    private void drawMarker(Location location){
        Log.e("test", "drawMarker");
        // The page answers asynchronously through zoneList and then runOnUiThread, so the spinner
        // shown below is hidden later by updateList.
        getZones(location);
        // Showing the loading scroll and hide the no zones found
        startLoading(true);
        LatLng gpsLocation = new LatLng(location.getLatitude(), location.getLongitude());
        // if it's the first time then draw the point otherwise change its posistion
        if (marker == null) {
            marker = mMap.addMarker(new MarkerOptions().position(gpsLocation));
        } else {
            marker.setPosition(gpsLocation);
        }
    }

    // This function centers the map to the 'location' argument and zooms by 'zoom' argument
    private void centerMap(Location location, int zoom){
        Log.e("test", "centerMap");
        LatLng googleLocation = new LatLng(location.getLatitude(), location.getLongitude());
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(googleLocation , zoom));
    }

    // This should call the function inside the HTML file that returns the zones
    private void getZones(Location location){
        Log.e("test", "getZones");
        LatLng googleLocation = new LatLng(location.getLatitude(), location.getLongitude());
        // Check if the WebView Client links with JavaScript functions is ready
        if(webReady){
            myBrowser.loadUrl("javascript:zoneList('"+location.getLatitude()+"','"+location.getLongitude()+"')");
        } else {
            myBrowser.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    myBrowser.loadUrl("javascript:zoneList('"+location.getLatitude()+"','"+location.getLongitude()+"')");
                    webReady = Boolean.TRUE;
                }
            });
        }
    }


    private void updateList(String[] zones, int[] distances){
        Log.e("test", "updateList");
        // The listView works with cursors, so I must convert the strings into cursors
        String[] columns = new String[] {"_id", "zone", "distances"};
        MatrixCursor cursor = new MatrixCursor(columns);
        int counter = 0;
        // distances needs at least as many entries as zones; entries are matched by index.
        for (String st : zones) {
            // Add the cursor row
            cursor.addRow(new Object[] { counter, st, distances[counter]+" M" });
            counter++;
        }
        // Define the adapter to fill both zone names and distances but different TextViews
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(MapsActivity.this, R.layout.zonerow, cursor, new String[] {"zone", "distances"},
                new int[] { R.id.text1, R.id.text2}, 0);
        // Clear the memory by clearing the cursor
        cursor.close();

        // Load the listView
        zoneListView = findViewById(R.id.zoneList);
        zoneListView.setAdapter(adapter);
        zoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Get the selected item
                MatrixCursor cursor = (MatrixCursor) zoneListView.getItemAtPosition(position);
                // Update the Zone number field and load home screen
                goHome(cursor.getString(1));
            }
        });
        // Hide the loading bar
        startLoading(Boolean.FALSE);
    }

    // This will return the selected item to the first tab in the main screen
    private void goHome(String zone) {
        Log.e("test", "goHome");
        // Return to home page
        Intent i = new Intent();
        i.putExtra("zone", zone);
        setResult(RESULT_OK, i);
        finish();
    }

    private void updateInfo(String msg, int color) {
        Log.e("test", "updateInfo");
        infoText = findViewById(R.id.infoText);
        infoText.setText(msg);
        infoText.setBackgroundResource(color);
    }

    private void startLoading(boolean loading) {
        Log.e("test", "startLoading");
        zoneLoading = findViewById(R.id.zoneLoading);
        zoneEmpty = findViewById(R.id.zoneEmpty);
        // The no-zones text is hidden in both branches.
        zoneEmpty.setVisibility(View.GONE);
        if(loading) {
            zoneLoading.setVisibility(View.VISIBLE);
        } else {
            zoneLoading.setVisibility(View.GONE);
        }
    }

    class MyJavaScriptInterface {

        Context mContext;

        /** Instantiate the interface and set the context */
        MyJavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * WebView runs interface methods on a background thread, so the list is updated through
         * runOnUiThread. Both arguments are comma-separated lists of equal length.
         */
        @JavascriptInterface
        public void zoneList(String zones, String distances) {
            Log.e("test", "zoneList");
            final String[] zonesList = zones.split(",");
            String[] zonesListDis = distances.split(",");
            final int[] zonesListDisInt = new int[zonesListDis.length];
            for(int i = 0; i<zonesListDis.length;i++) {
                // Rounds half up for non-negative values: "12.5" gives 13 and "12.4" gives 12. A
                // non-numeric or empty entry throws NumberFormatException.
                zonesListDisInt[i] = (int) (Double.parseDouble(zonesListDis[i]) + 0.5);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("test", "runOnUiThread");
                    // Updating the list
                    updateList(zonesList, zonesListDisInt);
                }
            });
        }
    }

}
