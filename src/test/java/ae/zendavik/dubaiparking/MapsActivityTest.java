/*
 * Exercises MapsActivity with a map view that draws nothing but turns a tap into coordinates,
 * while location fixes are fed into a shadowed LocationManager by hand. Tests read the infoText
 * status line and the zoneList rows. One test opens the map from MainActivity's location button,
 * picks the nearest zone and carries the result back by hand until it lands in zone1. The others
 * tap the map and switch GPS back on, or start from a last known place and then turn the GPS
 * provider off.
 */
package ae.zendavik.dubaiparking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLocationManager;

import static ae.zendavik.dubaiparking.MainActivityTest.idle;
import static ae.zendavik.dubaiparking.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoWebView.class)
public class MapsActivityTest {

    static ShadowLocationManager gps() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Sets both the wall-clock time and the elapsed-realtime stamp of the fix to now.
     */
    static Location at(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Cursor column 1 is the zone and column 2 the distance, so rows read like "325E 30 M; ".
     */
    static String zones(Activity maps) {
        ListView list = maps.findViewById(R.id.zoneList);
        StringBuilder zones = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            zones.append(row.getString(1)).append(' ').append(row.getString(2)).append("; ");
        }
        return zones.toString();
    }

    @Test
    public void aZonePickedNearTheGpsFixLandsInTheZoneField() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        main.get().findViewById(R.id.locImg1).performClick();
        // The location button starts the map for a result. The test takes that intent, stops
        // MainActivity and builds MapsActivity from the same intent.
        Intent open = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause().stop();

        Activity maps = Robolectric.buildActivity(MapsActivity.class, open).setup().get();
        idle();
        // A GPS fix at 25.2050, 55.2710 must list 325E at 30 m first, then 337F at 932 m, with
        // five zones in all.
        gps().simulateLocation(at(LocationManager.GPS_PROVIDER, 25.2050, 55.2710));
        idle();
        assertEquals("GPS location", text(maps, R.id.infoText));
        assertTrue(zones(maps), zones(maps).startsWith("325E 30 M; 337F 932 M; "));
        assertEquals(5, ((ListView) maps.findViewById(R.id.zoneList)).getCount());

        ((ListView) maps.findViewById(R.id.zoneList)).performItemClick(null, 0, 0);
        // Tapping the first row finishes the map. Its result code and intent are handed to
        // MainActivity by hand, and restarting it puts 325E into zone1.
        assertTrue(maps.isFinishing());
        shadowOf(main.get()).receiveResult(open, shadowOf(maps).getResultCode(), shadowOf(maps).getResultIntent());
        main.restart().resume();
        idle();
        assertEquals("325E", text(main.get(), R.id.zone1));
    }

    @Test
    public void aMapTapStopsGpsAndListsTheZonesAroundIt() {
        Activity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        idle();
        assertEquals("No location yet: tap the map", text(maps, R.id.infoText));
        View map = maps.findViewById(R.id.map);
        long now = SystemClock.uptimeMillis();
        // The touch listener turns a finger-up at the view's centre into an offset of 0,0 dp.
        // GoogleMap.tap then reports the camera target itself, with no degrees added.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        idle();
        assertEquals("Location picked on the map", text(maps, R.id.infoText));
        assertTrue(zones(maps), zones(maps).startsWith("337F "));
        // A point picked on the map removes the location listeners and leaves the GPS switch off.
        // Turning the switch on registers a listener again.
        assertTrue(gps().getLocationUpdateListeners().isEmpty());

        SwitchCompat gpsSwitch = maps.findViewById(R.id.gpsSwitch);
        assertFalse(gpsSwitch.isChecked());
        gpsSwitch.setChecked(true);
        assertFalse(gps().getLocationUpdateListeners().isEmpty());

        // Going up throws when the manifest names no parent for the map.
        assertTrue(maps.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }

    @Test
    public void theLastKnownPlaceListsZonesUntilGpsIsTurnedOff() {
        // A passive last known fix lists zones before GPS answers. Disabling the GPS provider
        // afterwards changes the status line.
        gps().setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, at(LocationManager.PASSIVE_PROVIDER, 25.0806, 55.1400));
        Activity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        idle();
        assertEquals("Last known location, waiting for GPS…", text(maps, R.id.infoText));
        assertTrue(zones(maps), zones(maps).startsWith("392C "));
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals("GPS is off: turn on location or tap the map", text(maps, R.id.infoText));
    }
}
