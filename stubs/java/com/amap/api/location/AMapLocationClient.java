// Stand-in for AMap's location SDK client: takes the device's last known position from
// LocationManager and asks the local REST stand-in (System property amap.domain, GET
// /v3/geocode/regeo) for its address.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AMapLocationClient {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.FUSED_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    // Bumped by every start, stop and destroy; a run only delivers while its number is current.
    private volatile int generation;
    private volatile boolean destroyed;

    public AMapLocationClient(Context context) throws Exception {
        if (context == null) {
            throw new Exception("context is null");
        }
        this.context = context;
    }

    /** The stand-in does not need the privacy consent; these record nothing. */
    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    /**
     * Locates on a background thread and delivers on the main looper: once with once-location,
     * otherwise again every interval until stopLocation or onDestroy.
     */
    public void startLocation() {
        if (destroyed) return;
        int run = ++generation;
        AMapLocationClientOption opt = option;
        new Thread(() -> {
            while (true) {
                AMapLocation result = locate(opt.isNeedAddress());
                mainHandler.post(() -> {
                    if (!destroyed && run == generation && listener != null) {
                        listener.onLocationChanged(result);
                    }
                });
                if (opt.isOnceLocation()) return;
                try {
                    Thread.sleep(Math.max(1000, opt.getInterval()));
                } catch (InterruptedException e) {
                    return;
                }
                if (destroyed || run != generation) return;
            }
        }, "amap-location").start();
    }

    public void stopLocation() {
        generation++;
    }

    public void onDestroy() {
        destroyed = true;
        generation++;
    }

    private AMapLocation locate(boolean needAddress) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return AMapLocation.error(12, "缺少定位权限");
        }
        Location fix = lastKnownLocation();
        if (fix == null) {
            return AMapLocation.error(13, "定位失败，未获得可用位置");
        }
        AMapLocation result = new AMapLocation();
        // The device position goes in unchanged here, while AMap's SDK gives positions in China as
        // GCJ-02 coordinates, not the WGS-84 of a device fix.
        result.setPosition(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(), fix.getTime());
        if (needAddress) {
            reverseGeocode(result);
        }
        return result;
    }

    /**
     * Only cached fixes are read, so with none every run gives error 13, where AMap's SDK asks for
     * a fresh position.
     */
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        for (String provider : PROVIDERS) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null) return l;
            } catch (SecurityException | IllegalArgumentException e) {
                // A provider this app may not use or the device does not have: try the next one.
            }
        }
        return null;
    }

    /** Fills the address of result through GET {domain}/v3/geocode/regeo, or sets error 4. */
    private void reverseGeocode(AMapLocation result) {
        HttpUrl url;
        try {
            url = HttpUrl.get(System.getProperty("amap.domain", "https://restapi.amap.com")
                    + "/v3/geocode/regeo").newBuilder()
                    .addQueryParameter("key", "")
                    .addQueryParameter("location", String.format(Locale.US, "%.6f,%.6f",
                            result.getLongitude(), result.getLatitude()))
                    .build();
        } catch (IllegalArgumentException e) {
            result.setError(4, "逆地理编码失败: " + e.getMessage());
            return;
        }
        try (Response response = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                result.setError(4, "逆地理编码失败: HTTP " + response.code());
                return;
            }
            JSONObject body = new JSONObject(response.body().string());
            if (!"1".equals(body.optString("status"))) {
                result.setError(4, body.optString("info"));
                return;
            }
            JSONObject regeocode = body.getJSONObject("regeocode");
            JSONObject component = regeocode.getJSONObject("addressComponent");
            JSONObject streetNumber = component.optJSONObject("streetNumber");
            String province = text(component, "province");
            String city = text(component, "city");
            result.setAddress(province,
                    // A municipality has no city of its own in a reverse geocode.
                    city.isEmpty() ? province : city,
                    text(component, "district"),
                    streetNumber == null ? "" : text(streetNumber, "street"),
                    streetNumber == null ? "" : text(streetNumber, "number"),
                    text(regeocode, "formatted_address"),
                    text(component, "adcode"));
        } catch (IOException | JSONException e) {
            result.setError(4, "逆地理编码失败: " + e.getMessage());
        }
    }

    /** A string field; AMap sends an empty array instead of an empty string. */
    private static String text(JSONObject o, String name) {
        Object v = o.opt(name);
        return v instanceof String ? (String) v : "";
    }
}
