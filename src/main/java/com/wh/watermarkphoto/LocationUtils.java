/*
 * Wraps the AMap location client for a single fix with its address. getLocationOnce builds a new
 * client on every call. Its listener destroys that client and then reports one outcome through
 * LocationCallback: success for error code 0, failure otherwise. The shared instance holds no
 * state, so separate calls use independent clients.
 */
package com.wh.watermarkphoto;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;

/**
 * One-shot positioning with address through the AMap location client.
 */
public class LocationUtils {
    private static final LocationUtils instance = new LocationUtils();

    public interface LocationCallback {
        void onLocationSuccess(AMapLocation location);

        void onLocationFailed(String errorMessage);
    }

    public static LocationUtils getInstance() {
        return instance;
    }

    public boolean hasLocationPermission(Context context) {
        // Both fine and coarse location must be granted; either one alone gives false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for one fix with its address; the client is released after its answer.
     */
    public void getLocationOnce(Context context, LocationCallback callback) {
        try {
            // Both privacy calls run before the client is built, and they run on every call.
            AMapLocationClient.updatePrivacyShow(context, true, true);
            AMapLocationClient.updatePrivacyAgree(context, true);
            AMapLocationClient client = new AMapLocationClient(context.getApplicationContext());
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setOnceLocation(true);
            option.setNeedAddress(true);
            client.setLocationOption(option);
            // The listener releases the client before calling back, so each client gives its
            // caller one answer.
            client.setLocationListener(location -> {
                client.onDestroy();
                if (location != null && location.getErrorCode() == 0) {
                    callback.onLocationSuccess(location);
                } else {
                    // A null location carries no error info, so a fixed message is sent instead.
                    callback.onLocationFailed(location == null ? "定位失败" : location.getErrorInfo());
                }
            });
            client.startLocation();
        } catch (Exception e) {
            // Any exception during setup lands here as a failure with the exception's message,
            // which may be null.
            callback.onLocationFailed(e.getMessage());
        }
    }
}
