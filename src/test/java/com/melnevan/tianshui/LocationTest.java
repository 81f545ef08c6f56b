/*
 * Checks the background upload of the phone's own position. Simulated GPS fixes go through
 * Robolectric's LocationManager shadow, and the main looper's clock is moved by hand. Uploaded
 * rows are read back per user from the backend's positions table. Each test signs in, waits until
 * MainActivity holds the bound LocationService, then alternates fixes with clock moves and polls
 * for the expected row count.
 */
package com.melnevan.tianshui;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;
import com.melnevan.tianshui.location.LocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keeps only the positions rows whose _user matches, in the order that rows() returns them.
     */
    static List<JSONObject> positionsOf(String userId) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject p : backend.rows("positions")) if (userId.equals(p.getString("_user"))) out.add(p);
        return out;
    }

    /** The phone gets a GPS fix. */
    static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static void idle(int seconds) {
        // Moves only the main looper's clock. Background work still runs in real time, which is
        // why each idle is followed by a waitFor poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void thePhonesPositionIsUploadedAtTheLoginsInterval() throws Exception {
        final String me = backend.addAccount("13800000041", "secret", "Alice");
        // An iInterval of 120 given at login sets the upload period in seconds: at 119 s nothing
        // has been sent, and at 120 s the first fix goes up.
        backend.setUserField(me, "iInterval", 120);
        signInAs("13800000041", "secret");
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        waitFor(() -> MainActivity.locationService != null);

        fix(30.25, 120.16);
        idle(119);
        // A real half-second pause gives any upload already on its way time to land, so the empty
        // check cannot pass by chance.
        Thread.sleep(500);
        assertTrue(positionsOf(me).isEmpty());
        idle(1);
        waitFor(() -> positionsOf(me).size() == 1);
        assertEquals(30.25, positionsOf(me).get(0).getDoubleValue("iLat"), 1e-9);
        assertEquals(120.16, positionsOf(me).get(0).getDoubleValue("iLon"), 1e-9);

        // A new fix followed by another full interval gives a second row carrying the new
        // latitude.
        fix(30.26, 120.17);
        idle(120);
        waitFor(() -> positionsOf(me).size() == 2);
        assertEquals(30.26, positionsOf(me).get(1).getDoubleValue("iLat"), 1e-9);
    }

    @Test
    public void aProviderSwitchedOnAfterTheStartGivesFixes() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The service starts while the phone's location is off.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                Robolectric.buildService(LocationService.class).create().get().onBind(null));
        final String me = backend.addAccount("13800000042", "secret", "Bob");
        signInAs("13800000042", "secret");
        waitFor(() -> MainActivity.locationService != null);

        // GPS is switched on only after the service started with both providers off. One upload
        // within 300 s of looper time shows that the service picks up a provider enabled later.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(30.25, 120.16);
        idle(300);
        waitFor(() -> positionsOf(me).size() == 1);
    }
}
