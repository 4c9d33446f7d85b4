// Stand-in for AMap's location SDK listener; AMapLocationClient calls it with fixes whose address
// comes from the local REST stand-in (System property amap.domain).
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
