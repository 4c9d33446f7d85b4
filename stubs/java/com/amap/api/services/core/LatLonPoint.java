// Stand-in for AMap's search SDK coordinate, used by the PoiSearch stand-in, which asks the local
// REST stand-in (System property amap.domain).
package com.amap.api.services.core;

/**
 * Fields are final here, while the AMap class also has setters.
 */
public class LatLonPoint {
    private final double latitude;
    private final double longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
