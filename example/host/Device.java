/*
 * Test-side control of the device around the screens. install puts the calendar, media store and
 * camera providers in place, and HostExample calls it before any screen or module is built.
 * setPosition fills in the location manager's last GPS fix, and answerPermissions plays the user's
 * reply to the latest permission dialog. waitFor drives the main looper while background work
 * finishes. All members are static and act on Robolectric's shared application, so their effects
 * last for the whole test.
 */
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.CalendarProvider;
import standin.DeviceCamera;
import standin.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part: its calendar, media store and cameras, a position, the user's answers to
 * permission requests, and time passing for work that runs off the main thread.
 */
public class Device {
    public static final String[] CAMERA_SCREEN_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    public static void install() {
        CalendarProvider.install();
        MediaStoreProvider.install();
        DeviceCamera.install();
    }

    /**
     * The phone's last fix, as its GPS would have it.
     */
    public static void setPosition(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy is in metres; the time is set to now so the fix is current when it is read.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * The user answers the screen's last permission request: every permission is granted, or
     * none, and the answer goes to the screen.
     */
    public static void answerPermissions(Activity activity, boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting at application level as well makes later checkSelfPermission calls agree with
        // the results array; a denial leaves the application's permissions as they were.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Called directly, as the system would after the dialog; for a HostActivity this also
        // reaches every registered module.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Lets the main looper and the background work run until the condition holds (10 s at
     * most); returns whether it did.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each round first runs what background threads posted to the main looper and then
            // tests the condition, so a condition that already holds returns at once without
            // sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // Real sleeping lets background threads make progress; 20 ms steps give at most
                // about 500 rounds in the 10 s budget.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
